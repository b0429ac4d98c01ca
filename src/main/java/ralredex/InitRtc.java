/*
 * Copies the project's RTC adjustment and non-volatile RAM values into the native RTC once. It
 * then stores the gap between the RTC's reported hour and the hour of its time as an offset in
 * seconds on the JNI interface.
 */
package ralredex;

import arcommon.DateUtil;
import arcommon.StringUtil;

import ralredex.data.RalreDexProject;
import ralredex.data.NVRamData;

import java.util.Date;

/*
 * Initializes the emulated RTC from the project settings.
 */
public class InitRtc {
  /**
   * This is set only at the end. A call that returns early because the RTC is not loaded leaves it
   * false, so a later call runs again.
   */
  private static boolean rtcInitialized = false;

  public static synchronized void initRtc() {
    if (rtcInitialized) {
      return;
    }

    if (!RalreDexJNI.getInterface().rtcLoaded()) {
      return;
    }

    RalreDexJNI.getInterface().setRtcAdjustSeconds(
        RalreDexProject.ralreDexProject.getRtcAdjustSeconds());

    NVRamData[] nvRamData =
        RalreDexProject.ralreDexProject.getNvRamData();
    for (int i = 0; i < nvRamData.length; i++) {
      RalreDexJNI.getInterface().setRtcNvRam(
          i,
          nvRamData[i].getValue());
    }

    long emulatedRtcTime =
        RalreDexJNI.getInterface().getRtcTimeInternal(false);
    int emulatedRtcHour = RalreDexJNI.getInterface().getRtcHourHack();
    // The seconds are multiplied by 1000 for Date's milliseconds, and characters 11 and 12 of the
    // formatted text are parsed as the hour.
    int actualRtcHour =
        StringUtil.stringToInt(
            DateUtil.dateToDateAndTimeString(
                new Date(emulatedRtcTime * 1000)).substring(11,
                13));

    // Hour difference between the emulated RTC hour and the hour of its time,
    // wrapped into the range -12 to 12 and converted to seconds.
    int rtcOffsetHack = emulatedRtcHour - actualRtcHour;
    // Example: an emulated hour of 23 and an actual hour of 1 give 22, which wraps to -2 and then
    // becomes -7200 seconds.
    if (rtcOffsetHack > 12) {
      rtcOffsetHack = -(24 - rtcOffsetHack);
    }

    if (rtcOffsetHack < -12) {
      rtcOffsetHack = 24 + rtcOffsetHack;
    }

    rtcOffsetHack *= 3600;

    System.out.println(
        "InitRtc.initRtc(): rtcOffsetHack: " +
            rtcOffsetHack +
            "   " +
            emulatedRtcHour +
            "  " +
            actualRtcHour);

    RalreDexJNI.getInterface().setRtcOffsetHack(rtcOffsetHack);

    rtcInitialized = true;
  }
}
