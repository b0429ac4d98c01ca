/*
 * State of the emulated board shared by the emulated Arduino library and the JNI bridge
 * (jni/ralredex_RalreDexJNI.cpp). Sketches don't include this file.
 */
#ifndef EMULATOR_H
#define EMULATOR_H

#include <mutex>
#include <stddef.h>
#include <stdint.h>
#include <string>

namespace Emulator
{
	// Guards all emulator state: the sketch runs on one thread while the runner's window thread
	// reads and sets the same state through the bridge. Never held while delay() sleeps or while
	// the sketch's setup() or loop() runs.
	extern std::recursive_mutex mutex;

	// Thrown by the emulated library on misuse; the bridge's setup() and loop() catch it and
	// return its text.
	struct Error
	{
		std::string message;
	};

	// Throws an Error with the printf-style formatted text.
	[[noreturn]] void fail(const char *format, ...) __attribute__((format(printf, 1, 2)));

	// Core (Arduino.cpp): starts a fresh emulator; the path is the SD card folder. Registrations
	// made by the constructors of the sketch's global objects (they run when the library is
	// loaded, before init) are kept.
	void init(const char *sdCardPath);

	// Pins 0 to 13 are the digital pins, 14 to 19 the analog inputs A0 to A5.
	const int digitalPinCount = 14;
	const int analogInputPinCount = 6;
	struct Pin
	{
		int mode;
		// 0 or 1; the sketch writes it on an output, the user on an input.
		int level;
		// Analog write value (0 to 255) of a PWM pin, analog read value (0 to 1023) of an analog
		// input; kept in step with the level.
		int analogValue;
		bool usedForPinMode;
		bool usedForDigitalRead;
		bool usedForDigitalWrite;
		// Analog write on a PWM pin, analog read on an analog input.
		bool usedForAnalog;
	};
	extern Pin pins[digitalPinCount + analogInputPinCount];
	extern bool simulateDelay;
	extern bool serialStarted;
	bool isPwmPin(int pin);
	// Set a pin's level (any non-zero value is HIGH) or the analog read value of an analog input
	// (pin 14 to 19) with the analog value or level that goes with it. The caller holds the mutex.
	void setPinLevel(int pin, int level);
	void setAnalogReadValue(int pin, int value);

	// Bridge (jni/ralredex_RalreDexJNI.cpp): hands text printed to Serial to the window; called
	// from the sketch thread without the mutex.
	void serialOutput(const uint8_t *text, size_t length);

	// LiquidCrystal (LiquidCrystal.cpp)
	void lcdInit();
	void setIgnoreLongDisplayLines(bool ignoreLongDisplayLines);
	void setValidateLCDCustomChars(bool validateLCDCustomChars);
	// False while no display has been begun, else the rows, each as wide as the display, joined
	// with '\n'; a custom character stands as its code 0 to 7.
	bool lcdText(std::string &text);
	int lcdCursorColumn();
	int lcdCursorRow();
	bool lcdCursorVisible();
	bool lcdCursorBlink();
	// False when custom character index has not been created, else its eight rows.
	bool lcdCustomCharacter(int index, unsigned char rows[8]);
	bool isPinUsedByLcd(int pin);

	// SD card (SD.cpp)
	void sdInit(const char *sdCardPath);
	int sdFilesOpened();
	int sdCurrentlyOpenFiles();
	int sdBytesWritten();
	bool isPinUsedBySd(int pin);

	// Real-time clock with NV RAM (RTClib.cpp)
	void rtcInit();
	bool rtcLoaded();
	bool rtcStarted();
	int rtcHourHack();
	long long rtcTime(bool includeOffsetHack);
	void setRtcAdjustSeconds(long long rtcAdjustSeconds);
	long long rtcAdjustSeconds();
	int rtcNvRam(int address);
	void setRtcNvRam(int address, int value);
	bool rtcNvRamRead(int address);
	bool rtcNvRamWritten(int address);

	// Watchdog (wdt.cpp)
	void watchdogInit();
	int watchdogLimit();
	int addWatchdogTime(int milliseconds);
}

#endif
