/*
 * Starts the launcher: init() sets up the GUI application with the launcher settings class, then
 * loads the project named in those settings, also passing the user home directory. If that load
 * fails, main returns without opening a window. Otherwise the main frame is built on the event
 * thread and an update check starts in the background. shutdown() is called when the frame is
 * disposed.
 */
package ralredex.launcher.gui;

import abtupdatechecker.AbstractUpdateHandler;
import abtupdatechecker.AbtUpdateChecker;
import abtupdatechecker.GUIApplicationUpdateHandler;

import arcommon.ApplicationUtil;

import ralredex.data.RalreDexProject;
import ralredex.data.RalreDexVersion;
import ralredex.launcher.data.RalreDexLauncherSettings;

import javax.swing.SwingUtilities;

/**
 * <p>
 * Launches the launcher subset of the Arduino Emulator application.
 * </p>
 */
public class RalreDexLauncherMain
{
	public static final String APPLICATION_NAME = "Arduino Emulator Launcher";
	public static final String CHECK_FOR_UPDATES_APPLICATION_NAME = "Arduino Emulator";
	private static RalreDexLauncherFrame ralreDexLauncherFrame;

	public static void main(String args[])
	{
		if (init() == false)
		{
			return;
		}

		run();
	}

	private static boolean init()
	{
		ApplicationUtil.initGuiApplication(APPLICATION_NAME, RalreDexVersion.VERSION, RalreDexVersion.BUILD,
				RalreDexLauncherSettings.class);

		if (RalreDexProject.load(
				RalreDexLauncherSettings.load().getProjectFileName(), ApplicationUtil.USER_HOME) == false)
		{
			return false;
		}

		return true;
	}

	private static void run()
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				ralreDexLauncherFrame = new RalreDexLauncherFrame();
				ralreDexLauncherFrame.setVisible(true);

				AbstractUpdateHandler.ApplicationState applicationState;

				// The install state is passed to the update handler along with the version.
				if (ApplicationUtil.isApplicationInstalled())
				{
					applicationState = AbstractUpdateHandler.ApplicationState.INSTALLED;
				}
				else
				{
					applicationState = AbstractUpdateHandler.ApplicationState.NOT_INSTALLED;
				}

				AbtUpdateChecker.checkForUpdatesInTheBackground(new GUIApplicationUpdateHandler(
						CHECK_FOR_UPDATES_APPLICATION_NAME, RalreDexVersion.VERSION, applicationState, false, true));
			}
		});
	}

	public static void shutdown()
	{
		// Settings are saved first; that save copies the current project file name into them.
		RalreDexLauncherSettings.save();
		RalreDexProject.save();
	}
}
