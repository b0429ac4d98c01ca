#include "avr/wdt.h"
#include "Emulator.h"

// The timeout in milliseconds, -1 while disabled, and the time since the last reset.
static int limit = -1;
static int elapsed = 0;

void wdt_enable(uint8_t timeout)
{
	static const int limits[] = { 15, 30, 60, 120, 250, 500, 1000, 2000, 4000, 8000 };
	std::lock_guard<std::recursive_mutex> lock(Emulator::mutex);
	if (timeout > WDTO_8S)
	{
		Emulator::fail("wdt_enable(%d): the timeout must be WDTO_15MS to WDTO_8S (0 to 9)", timeout);
	}
	limit = limits[timeout];
	elapsed = 0;
}

void wdt_reset()
{
	std::lock_guard<std::recursive_mutex> lock(Emulator::mutex);
	elapsed = 0;
}

void wdt_disable()
{
	std::lock_guard<std::recursive_mutex> lock(Emulator::mutex);
	limit = -1;
	elapsed = 0;
}

void Emulator::watchdogInit()
{
	std::lock_guard<std::recursive_mutex> lock(mutex);
	limit = -1;
	elapsed = 0;
}

int Emulator::watchdogLimit()
{
	std::lock_guard<std::recursive_mutex> lock(mutex);
	return limit;
}

int Emulator::addWatchdogTime(int milliseconds)
{
	std::lock_guard<std::recursive_mutex> lock(mutex);
	elapsed += milliseconds;
	return elapsed;
}
