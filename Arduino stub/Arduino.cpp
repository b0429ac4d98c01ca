/*
 * The core of the emulated board: pins, time and Serial. All state is plain and zero or constant
 * initialized, so the constructors of a sketch's global objects may use it before init.
 */
#include "Arduino.h"
#include "Emulator.h"

#include <chrono>
#include <stdarg.h>
#include <stdio.h>
#include <thread>

std::recursive_mutex Emulator::mutex;
Emulator::Pin Emulator::pins[digitalPinCount + analogInputPinCount];
bool Emulator::simulateDelay = true;
bool Emulator::serialStarted;
HardwareSerial Serial;

static long long startMilliseconds;

static const char *const modeNames[] = {"INPUT", "OUTPUT", "INPUT_PULLUP"};

static long long now()
{
	return std::chrono::duration_cast<std::chrono::milliseconds>(std::chrono::steady_clock::now().time_since_epoch()).count();
}

void Emulator::fail(const char *format, ...)
{
	char text[1000];
	va_list arguments;
	va_start(arguments, format);
	vsnprintf(text, sizeof text, format, arguments);
	va_end(arguments);
	throw Error{text};
}

// Pin state is kept, so pin modes set by the constructors of global objects count.
void Emulator::init(const char *sdCardPath)
{
	{
		std::lock_guard<std::recursive_mutex> lock(mutex);
		startMilliseconds = now();
	}
	lcdInit();
	sdInit(sdCardPath);
	rtcInit();
	watchdogInit();
}

bool Emulator::isPwmPin(int pin)
{
	return pin == 3 || pin == 5 || pin == 6 || pin == 9 || pin == 10 || pin == 11;
}

void Emulator::setPinLevel(int pin, int level)
{
	Pin &p = pins[pin];
	p.level = level != LOW;
	if (isPwmPin(pin))
	{
		p.analogValue = p.level ? 255 : 0;
	}
	else if (pin >= digitalPinCount)
	{
		p.analogValue = p.level ? 1023 : 0;
	}
}

// The digital input reads HIGH from half the range up.
void Emulator::setAnalogReadValue(int pin, int value)
{
	pins[pin].analogValue = value;
	pins[pin].level = value >= 512;
}

static bool isPin(int pin)
{
	return pin >= 0 && pin < Emulator::digitalPinCount + Emulator::analogInputPinCount;
}

void pinMode(int pin, int mode)
{
	std::lock_guard<std::recursive_mutex> lock(Emulator::mutex);
	if (mode < INPUT || mode > INPUT_PULLUP)
	{
		Emulator::fail("pinMode(%d, %d): mode %d doesn't exist, use INPUT, OUTPUT or INPUT_PULLUP", pin, mode, mode);
	}
	if (!isPin(pin))
	{
		Emulator::fail("pinMode(%d, %s): pin %d doesn't exist", pin, modeNames[mode], pin);
	}
	Emulator::pins[pin].mode = mode;
	Emulator::pins[pin].usedForPinMode = true;
}

void digitalWrite(int pin, int value)
{
	std::lock_guard<std::recursive_mutex> lock(Emulator::mutex);
	if (!isPin(pin))
	{
		Emulator::fail("digitalWrite(%d, %s): pin %d doesn't exist", pin, value != LOW ? "HIGH" : "LOW", pin);
	}
	Emulator::setPinLevel(pin, value);
	Emulator::pins[pin].usedForDigitalWrite = true;
}

int digitalRead(int pin)
{
	std::lock_guard<std::recursive_mutex> lock(Emulator::mutex);
	if (!isPin(pin))
	{
		Emulator::fail("digitalRead(%d): pin %d doesn't exist", pin, pin);
	}
	Emulator::pins[pin].usedForDigitalRead = true;
	return Emulator::pins[pin].level;
}

int analogRead(int pin)
{
	std::lock_guard<std::recursive_mutex> lock(Emulator::mutex);
	int index = pin >= A0 ? pin - A0 : pin;
	if (index < 0 || index >= Emulator::analogInputPinCount)
	{
		Emulator::fail("analogRead(%d): pin %d is no analog input, use 0 to 5 or A0 to A5", pin, pin);
	}
	Emulator::Pin &p = Emulator::pins[A0 + index];
	p.usedForAnalog = true;
	return p.analogValue;
}

// As on the board, analogWrite makes the pin an output.
void analogWrite(int pin, int value)
{
	std::lock_guard<std::recursive_mutex> lock(Emulator::mutex);
	if (!isPin(pin))
	{
		Emulator::fail("analogWrite(%d, %d): pin %d doesn't exist", pin, value, pin);
	}
	if (!Emulator::isPwmPin(pin))
	{
		Emulator::fail("analogWrite(%d, %d): pin %d has no PWM, use 3, 5, 6, 9, 10 or 11", pin, value, pin);
	}
	if (value < 0 || value > 255)
	{
		Emulator::fail("analogWrite(%d, %d): value %d is outside 0 to 255", pin, value, value);
	}
	Emulator::Pin &p = Emulator::pins[pin];
	p.mode = OUTPUT;
	p.analogValue = value;
	p.level = value >= 128;
	p.usedForAnalog = true;
}

void delay(unsigned long milliseconds)
{
	bool simulateDelay;
	{
		std::lock_guard<std::recursive_mutex> lock(Emulator::mutex);
		simulateDelay = Emulator::simulateDelay;
	}
	if (simulateDelay)
	{
		std::this_thread::sleep_for(std::chrono::milliseconds(milliseconds));
	}
}

unsigned long millis()
{
	std::lock_guard<std::recursive_mutex> lock(Emulator::mutex);
	return now() - startMilliseconds;
}

void HardwareSerial::begin(long)
{
	std::lock_guard<std::recursive_mutex> lock(Emulator::mutex);
	Emulator::serialStarted = true;
}

size_t HardwareSerial::write(uint8_t c)
{
	return write(&c, 1);
}

// Text printed before begin is lost, as on the board.
size_t HardwareSerial::write(const uint8_t *buffer, size_t size)
{
	{
		std::lock_guard<std::recursive_mutex> lock(Emulator::mutex);
		if (!Emulator::serialStarted)
		{
			return 0;
		}
	}
	Emulator::serialOutput(buffer, size);
	return size;
}
