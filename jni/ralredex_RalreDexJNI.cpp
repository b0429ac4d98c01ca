/*
 * The native methods of ralredex.RalreDexJNI. Each one holds Emulator::mutex while it reads or
 * sets state (the LCD, SD card, clock and watchdog functions take it themselves); setup and loop
 * run the sketch without it. Digital pin methods take the pin 0 to 13,
 * the analog input methods the index 0 to 5; other numbers are ignored and read as 0 or false.
 */
#include <jni.h>

#include <vector>

#include "Arduino.h"
#include "Emulator.h"

typedef std::lock_guard<std::recursive_mutex> Lock;

// Where the sketch thread sends Serial text while setup or loop runs.
static thread_local JNIEnv *sketchEnv;
static thread_local jobject sketchObject;
static thread_local jmethodID logStringFromSerial;

// Java text of bytes: decoded as UTF-8 when utf8 is set, else every byte as the character of the
// same code, so the LCD text keeps one character per cell.
static jstring javaString(JNIEnv *env, const char *text, size_t length, bool utf8)
{
	if (!utf8)
	{
		std::vector<jchar> chars((const unsigned char *) text, (const unsigned char *) text + length);
		return env->NewString(chars.data(), chars.size());
	}
	jbyteArray bytes = env->NewByteArray(length);
	env->SetByteArrayRegion(bytes, 0, length, (const jbyte *) text);
	jclass type = env->FindClass("java/lang/String");
	jstring charset = env->NewStringUTF("UTF-8");
	jstring string = (jstring) env->NewObject(type, env->GetMethodID(type, "<init>", "([BLjava/lang/String;)V"), bytes, charset);
	env->DeleteLocalRef(charset);
	env->DeleteLocalRef(type);
	env->DeleteLocalRef(bytes);
	return string;
}

void Emulator::serialOutput(const uint8_t *text, size_t length)
{
	if (sketchEnv == nullptr)
	{
		return;
	}
	jstring string = javaString(sketchEnv, (const char *) text, length, true);
	sketchEnv->CallVoidMethod(sketchObject, logStringFromSerial, string);
	sketchEnv->DeleteLocalRef(string);
	if (sketchEnv->ExceptionCheck())
	{
		fail("Serial output failed");
	}
}

// Null when the sketch function returns, else the error text. A Java exception thrown by the
// Serial callback is left pending, so Java throws it.
static jstring runSketch(JNIEnv *env, jobject object, void (*function)())
{
	bool returned = false;
	std::string error;
	sketchEnv = env;
	sketchObject = object;
	jclass type = env->GetObjectClass(object);
	logStringFromSerial = env->GetMethodID(type, "logStringFromSerial", "(Ljava/lang/String;)V");
	env->DeleteLocalRef(type);
	try
	{
		function();
		returned = true;
	}
	catch (const Emulator::Error &e)
	{
		error = e.message;
	}
	catch (const std::exception &e)
	{
		error = std::string("Exception: ") + e.what();
	}
	catch (...)
	{
		error = "Unknown exception";
	}
	sketchEnv = nullptr;
	if (returned || env->ExceptionCheck())
	{
		return nullptr;
	}
	return javaString(env, error.data(), error.size(), true);
}

static Emulator::Pin *digitalPin(int pin)
{
	return pin >= 0 && pin < Emulator::digitalPinCount ? &Emulator::pins[pin] : nullptr;
}

static Emulator::Pin *analogInputPin(int index)
{
	return index >= 0 && index < Emulator::analogInputPinCount ? &Emulator::pins[A0 + index] : nullptr;
}

extern "C" JNIEXPORT void JNICALL Java_ralredex_RalreDexJNI_init(JNIEnv *env, jobject, jstring sdCardPath)
{
	const char *path = env->GetStringUTFChars(sdCardPath, nullptr);
	Emulator::init(path);
	env->ReleaseStringUTFChars(sdCardPath, path);
}

extern "C" JNIEXPORT jintArray JNICALL Java_ralredex_RalreDexJNI_getPinTypesInternal(JNIEnv *env, jobject)
{
	jint types[Emulator::digitalPinCount];
	for (int pin = 0; pin < Emulator::digitalPinCount; pin++)
	{
		types[pin] = Emulator::isPwmPin(pin) ? 0 : 1;
	}
	jintArray array = env->NewIntArray(Emulator::digitalPinCount);
	env->SetIntArrayRegion(array, 0, Emulator::digitalPinCount, types);
	return array;
}

extern "C" JNIEXPORT jint JNICALL Java_ralredex_RalreDexJNI_getNumberOfAnalogInputPins(JNIEnv *, jobject)
{
	return Emulator::analogInputPinCount;
}

extern "C" JNIEXPORT void JNICALL Java_ralredex_RalreDexJNI_setSimulateDelay(JNIEnv *, jobject, jboolean simulateDelay)
{
	Lock lock(Emulator::mutex);
	Emulator::simulateDelay = simulateDelay;
}

extern "C" JNIEXPORT void JNICALL Java_ralredex_RalreDexJNI_setIgnoreLongDisplayLines(JNIEnv *, jobject, jboolean ignoreLongDisplayLines)
{
	Emulator::setIgnoreLongDisplayLines(ignoreLongDisplayLines);
}

extern "C" JNIEXPORT void JNICALL Java_ralredex_RalreDexJNI_setValidateLCDCustomChars(JNIEnv *, jobject, jboolean validateLCDCustomChars)
{
	Emulator::setValidateLCDCustomChars(validateLCDCustomChars);
}

extern "C" JNIEXPORT jstring JNICALL Java_ralredex_RalreDexJNI_setup(JNIEnv *env, jobject object)
{
	return runSketch(env, object, setup);
}

extern "C" JNIEXPORT jstring JNICALL Java_ralredex_RalreDexJNI_loop(JNIEnv *env, jobject object)
{
	return runSketch(env, object, loop);
}

extern "C" JNIEXPORT void JNICALL Java_ralredex_RalreDexJNI_resetUsed(JNIEnv *, jobject)
{
	Lock lock(Emulator::mutex);
	for (Emulator::Pin &pin : Emulator::pins)
	{
		pin.usedForPinMode = false;
		pin.usedForDigitalRead = false;
		pin.usedForDigitalWrite = false;
		pin.usedForAnalog = false;
	}
}

extern "C" JNIEXPORT jboolean JNICALL Java_ralredex_RalreDexJNI_isAnalogInputPinUsedForAnalogRead(JNIEnv *, jobject, jint index)
{
	Lock lock(Emulator::mutex);
	Emulator::Pin *pin = analogInputPin(index);
	return pin != nullptr && pin->usedForAnalog;
}

extern "C" JNIEXPORT jboolean JNICALL Java_ralredex_RalreDexJNI_isAnalogInputPinUsedForPinMode(JNIEnv *, jobject, jint index)
{
	Lock lock(Emulator::mutex);
	Emulator::Pin *pin = analogInputPin(index);
	return pin != nullptr && pin->usedForPinMode;
}

extern "C" JNIEXPORT jboolean JNICALL Java_ralredex_RalreDexJNI_isAnalogInputPinUsedForDigitalRead(JNIEnv *, jobject, jint index)
{
	Lock lock(Emulator::mutex);
	Emulator::Pin *pin = analogInputPin(index);
	return pin != nullptr && pin->usedForDigitalRead;
}

extern "C" JNIEXPORT jboolean JNICALL Java_ralredex_RalreDexJNI_isAnalogInputPinUsedForDigitalWrite(JNIEnv *, jobject, jint index)
{
	Lock lock(Emulator::mutex);
	Emulator::Pin *pin = analogInputPin(index);
	return pin != nullptr && pin->usedForDigitalWrite;
}

extern "C" JNIEXPORT jboolean JNICALL Java_ralredex_RalreDexJNI_isPinUsedByLiquidCrystalDisplay(JNIEnv *, jobject, jint pin)
{
	return Emulator::isPinUsedByLcd(pin);
}

extern "C" JNIEXPORT jboolean JNICALL Java_ralredex_RalreDexJNI_isPinUsedBySDCard(JNIEnv *, jobject, jint pin)
{
	return Emulator::isPinUsedBySd(pin);
}

extern "C" JNIEXPORT jboolean JNICALL Java_ralredex_RalreDexJNI_isPinUsedForAnalogWrite(JNIEnv *, jobject, jint number)
{
	Lock lock(Emulator::mutex);
	Emulator::Pin *pin = digitalPin(number);
	return pin != nullptr && pin->usedForAnalog;
}

extern "C" JNIEXPORT jboolean JNICALL Java_ralredex_RalreDexJNI_isPinUsedForPinMode(JNIEnv *, jobject, jint number)
{
	Lock lock(Emulator::mutex);
	Emulator::Pin *pin = digitalPin(number);
	return pin != nullptr && pin->usedForPinMode;
}

extern "C" JNIEXPORT jboolean JNICALL Java_ralredex_RalreDexJNI_isPinUsedForDigitalRead(JNIEnv *, jobject, jint number)
{
	Lock lock(Emulator::mutex);
	Emulator::Pin *pin = digitalPin(number);
	return pin != nullptr && pin->usedForDigitalRead;
}

extern "C" JNIEXPORT jboolean JNICALL Java_ralredex_RalreDexJNI_isPinUsedForDigitalWrite(JNIEnv *, jobject, jint number)
{
	Lock lock(Emulator::mutex);
	Emulator::Pin *pin = digitalPin(number);
	return pin != nullptr && pin->usedForDigitalWrite;
}

extern "C" JNIEXPORT jint JNICALL Java_ralredex_RalreDexJNI_getAnalogWriteValue(JNIEnv *, jobject, jint number)
{
	Lock lock(Emulator::mutex);
	Emulator::Pin *pin = digitalPin(number);
	return pin != nullptr && Emulator::isPwmPin(number) ? pin->analogValue : 0;
}

extern "C" JNIEXPORT void JNICALL Java_ralredex_RalreDexJNI_setAnalogReadValue(JNIEnv *, jobject, jint index, jint value)
{
	Lock lock(Emulator::mutex);
	if (analogInputPin(index) != nullptr)
	{
		Emulator::setAnalogReadValue(A0 + index, value);
	}
}

extern "C" JNIEXPORT jint JNICALL Java_ralredex_RalreDexJNI_getAnalogInputPinModeInternal(JNIEnv *, jobject, jint index)
{
	Lock lock(Emulator::mutex);
	Emulator::Pin *pin = analogInputPin(index);
	return pin != nullptr ? pin->mode : INPUT;
}

extern "C" JNIEXPORT jint JNICALL Java_ralredex_RalreDexJNI_getPinModeInternal(JNIEnv *, jobject, jint number)
{
	Lock lock(Emulator::mutex);
	Emulator::Pin *pin = digitalPin(number);
	return pin != nullptr ? pin->mode : INPUT;
}

extern "C" JNIEXPORT jint JNICALL Java_ralredex_RalreDexJNI_analogInputPinDigitalReadInternal(JNIEnv *, jobject, jint index)
{
	Lock lock(Emulator::mutex);
	Emulator::Pin *pin = analogInputPin(index);
	return pin != nullptr ? pin->level : LOW;
}

extern "C" JNIEXPORT jint JNICALL Java_ralredex_RalreDexJNI_digitalReadInternal(JNIEnv *, jobject, jint number)
{
	Lock lock(Emulator::mutex);
	Emulator::Pin *pin = digitalPin(number);
	return pin != nullptr ? pin->level : LOW;
}

extern "C" JNIEXPORT void JNICALL Java_ralredex_RalreDexJNI_analogInputPinDigitalWriteInternal(JNIEnv *, jobject, jint index, jint value)
{
	Lock lock(Emulator::mutex);
	if (analogInputPin(index) != nullptr)
	{
		Emulator::setPinLevel(A0 + index, value);
	}
}

extern "C" JNIEXPORT void JNICALL Java_ralredex_RalreDexJNI_digitalWriteInternal(JNIEnv *, jobject, jint number, jint value)
{
	Lock lock(Emulator::mutex);
	if (digitalPin(number) != nullptr)
	{
		Emulator::setPinLevel(number, value);
	}
}

extern "C" JNIEXPORT jstring JNICALL Java_ralredex_RalreDexJNI_getLiquidCrystalDisplayText(JNIEnv *env, jobject)
{
	std::string text;
	if (!Emulator::lcdText(text))
	{
		return nullptr;
	}
	return javaString(env, text.data(), text.size(), false);
}

extern "C" JNIEXPORT jint JNICALL Java_ralredex_RalreDexJNI_getLiquidCrystalDisplayCursorColumn(JNIEnv *, jobject)
{
	return Emulator::lcdCursorColumn();
}

extern "C" JNIEXPORT jint JNICALL Java_ralredex_RalreDexJNI_getLiquidCrystalDisplayCursorRow(JNIEnv *, jobject)
{
	return Emulator::lcdCursorRow();
}

extern "C" JNIEXPORT jboolean JNICALL Java_ralredex_RalreDexJNI_getLiquidCrystalDisplayCursorVisible(JNIEnv *, jobject)
{
	return Emulator::lcdCursorVisible();
}

extern "C" JNIEXPORT jboolean JNICALL Java_ralredex_RalreDexJNI_getLiquidCrystalDisplayCursorBlink(JNIEnv *, jobject)
{
	return Emulator::lcdCursorBlink();
}

extern "C" JNIEXPORT jbyteArray JNICALL Java_ralredex_RalreDexJNI_getLiquidCrystalDisplayCustomCharacter(JNIEnv *env, jobject, jint index)
{
	unsigned char rows[8];
	if (!Emulator::lcdCustomCharacter(index, rows))
	{
		return nullptr;
	}
	jbyteArray array = env->NewByteArray(8);
	env->SetByteArrayRegion(array, 0, 8, (const jbyte *) rows);
	return array;
}

extern "C" JNIEXPORT jint JNICALL Java_ralredex_RalreDexJNI_getWatchdogLimit(JNIEnv *, jobject)
{
	return Emulator::watchdogLimit();
}

extern "C" JNIEXPORT jint JNICALL Java_ralredex_RalreDexJNI_addWatchdogTime(JNIEnv *, jobject, jint milliseconds)
{
	return Emulator::addWatchdogTime(milliseconds);
}

extern "C" JNIEXPORT jboolean JNICALL Java_ralredex_RalreDexJNI_rtcLoaded(JNIEnv *, jobject)
{
	return Emulator::rtcLoaded();
}

extern "C" JNIEXPORT jboolean JNICALL Java_ralredex_RalreDexJNI_rtcStarted(JNIEnv *, jobject)
{
	return Emulator::rtcStarted();
}

extern "C" JNIEXPORT jint JNICALL Java_ralredex_RalreDexJNI_getRtcHourHack(JNIEnv *, jobject)
{
	return Emulator::rtcHourHack();
}

extern "C" JNIEXPORT jlong JNICALL Java_ralredex_RalreDexJNI_getRtcTimeInternal(JNIEnv *, jobject, jboolean includeOffsetHack)
{
	return Emulator::rtcTime(includeOffsetHack);
}

extern "C" JNIEXPORT void JNICALL Java_ralredex_RalreDexJNI_setRtcAdjustSeconds(JNIEnv *, jobject, jlong rtcAdjustSeconds)
{
	Emulator::setRtcAdjustSeconds(rtcAdjustSeconds);
}

extern "C" JNIEXPORT jlong JNICALL Java_ralredex_RalreDexJNI_getRtcAdjustSeconds(JNIEnv *, jobject)
{
	return Emulator::rtcAdjustSeconds();
}

extern "C" JNIEXPORT jint JNICALL Java_ralredex_RalreDexJNI_getRtcNvRam(JNIEnv *, jobject, jint address)
{
	return Emulator::rtcNvRam(address);
}

extern "C" JNIEXPORT void JNICALL Java_ralredex_RalreDexJNI_setRtcNvRam(JNIEnv *, jobject, jint address, jint value)
{
	Emulator::setRtcNvRam(address, value);
}

extern "C" JNIEXPORT jboolean JNICALL Java_ralredex_RalreDexJNI_hasMemoryBeenRead(JNIEnv *, jobject, jint address)
{
	return Emulator::rtcNvRamRead(address);
}

extern "C" JNIEXPORT jboolean JNICALL Java_ralredex_RalreDexJNI_hasMemoryBeenWritten(JNIEnv *, jobject, jint address)
{
	return Emulator::rtcNvRamWritten(address);
}

extern "C" JNIEXPORT jint JNICALL Java_ralredex_RalreDexJNI_sdCardFilesOpened(JNIEnv *, jobject)
{
	return Emulator::sdFilesOpened();
}

extern "C" JNIEXPORT jint JNICALL Java_ralredex_RalreDexJNI_currentlyOpenSdCardFiles(JNIEnv *, jobject)
{
	return Emulator::sdCurrentlyOpenFiles();
}

extern "C" JNIEXPORT jint JNICALL Java_ralredex_RalreDexJNI_bytesWrittenToSDCard(JNIEnv *, jobject)
{
	return Emulator::sdBytesWritten();
}

extern "C" JNIEXPORT jboolean JNICALL Java_ralredex_RalreDexJNI_isSerialConsoleStarted(JNIEnv *, jobject)
{
	Lock lock(Emulator::mutex);
	return Emulator::serialStarted;
}
