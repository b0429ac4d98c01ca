#include "RTClib.h"
#include "Emulator.h"

#include <string.h>
#include <stdlib.h>
#include <time.h>

static const int NV_RAM_SIZE = 100;

// Set by the constructor when the library is loaded, so rtcInit keeps it.
static bool loaded = false;

// Run-time state, reset by rtcInit.
static bool started = false;
static long long adjustSeconds = 0;
static uint8_t nvRam[NV_RAM_SIZE];
static bool nvRamRead[NV_RAM_SIZE];
static bool nvRamWritten[NV_RAM_SIZE];

static long long clockSeconds()
{
	return (long long) time(NULL) + adjustSeconds;
}

DateTime::DateTime(uint32_t seconds)
{
	time_t t = seconds;
	struct tm parts;
	gmtime_r(&t, &parts);
	yearValue = parts.tm_year + 1900;
	monthValue = parts.tm_mon + 1;
	dayValue = parts.tm_mday;
	hourValue = parts.tm_hour;
	minuteValue = parts.tm_min;
	secondValue = parts.tm_sec;
}

DateTime::DateTime(uint16_t year, uint8_t month, uint8_t day, uint8_t hour, uint8_t minute, uint8_t second)
{
	yearValue = year < 100 ? year + 2000 : year;
	monthValue = month;
	dayValue = day;
	hourValue = hour;
	minuteValue = minute;
	secondValue = second;
}

DateTime::DateTime(const char *date, const char *time)
{
	static const char months[] = "JanFebMarAprMayJunJulAugSepOctNovDec";
	monthValue = 1;
	for (int i = 0; i < 12; i++)
	{
		if (strncmp(date, months + 3 * i, 3) == 0)
		{
			monthValue = i + 1;
		}
	}
	dayValue = atoi(date + 4);
	yearValue = atoi(date + 7);
	hourValue = atoi(time);
	minuteValue = atoi(time + 3);
	secondValue = atoi(time + 6);
}

uint16_t DateTime::year() const
{
	return yearValue;
}

uint8_t DateTime::month() const
{
	return monthValue;
}

uint8_t DateTime::day() const
{
	return dayValue;
}

uint8_t DateTime::hour() const
{
	return hourValue;
}

uint8_t DateTime::minute() const
{
	return minuteValue;
}

uint8_t DateTime::second() const
{
	return secondValue;
}

uint32_t DateTime::unixtime() const
{
	struct tm parts;
	memset(&parts, 0, sizeof(parts));
	parts.tm_year = yearValue - 1900;
	parts.tm_mon = monthValue - 1;
	parts.tm_mday = dayValue;
	parts.tm_hour = hourValue;
	parts.tm_min = minuteValue;
	parts.tm_sec = secondValue;
	return (uint32_t) timegm(&parts);
}

RTC_DS1307::RTC_DS1307()
{
	loaded = true;
}

bool RTC_DS1307::begin()
{
	std::lock_guard<std::recursive_mutex> lock(Emulator::mutex);
	started = true;
	return true;
}

bool RTC_DS1307::isrunning()
{
	return true;
}

DateTime RTC_DS1307::now()
{
	std::lock_guard<std::recursive_mutex> lock(Emulator::mutex);
	return DateTime((uint32_t) clockSeconds());
}

void RTC_DS1307::adjust(const DateTime &dateTime)
{
	std::lock_guard<std::recursive_mutex> lock(Emulator::mutex);
	adjustSeconds = (long long) dateTime.unixtime() - (long long) time(NULL);
}

static void checkAddress(const char *function, int address)
{
	if (address < 0 || address >= NV_RAM_SIZE)
	{
		Emulator::fail("RTC_DS1307: %s(%d): the NV RAM address must be 0 to %d", function, address, NV_RAM_SIZE - 1);
	}
}

uint8_t RTC_DS1307::readnvram(int address)
{
	std::lock_guard<std::recursive_mutex> lock(Emulator::mutex);
	checkAddress("readnvram", address);
	nvRamRead[address] = true;
	return nvRam[address];
}

void RTC_DS1307::writenvram(int address, uint8_t value)
{
	std::lock_guard<std::recursive_mutex> lock(Emulator::mutex);
	checkAddress("writenvram", address);
	nvRamWritten[address] = true;
	nvRam[address] = value;
}

void Emulator::rtcInit()
{
	std::lock_guard<std::recursive_mutex> lock(mutex);
	started = false;
	adjustSeconds = 0;
	memset(nvRam, 0, sizeof(nvRam));
	memset(nvRamRead, 0, sizeof(nvRamRead));
	memset(nvRamWritten, 0, sizeof(nvRamWritten));
}

bool Emulator::rtcLoaded()
{
	std::lock_guard<std::recursive_mutex> lock(mutex);
	return loaded;
}

bool Emulator::rtcStarted()
{
	std::lock_guard<std::recursive_mutex> lock(mutex);
	return started;
}

int Emulator::rtcHourHack()
{
	std::lock_guard<std::recursive_mutex> lock(mutex);
	return DateTime((uint32_t) clockSeconds()).hour();
}

// The runner adds its own offset, so the flag changes nothing here.
long long Emulator::rtcTime(bool)
{
	std::lock_guard<std::recursive_mutex> lock(mutex);
	return clockSeconds();
}

void Emulator::setRtcAdjustSeconds(long long seconds)
{
	std::lock_guard<std::recursive_mutex> lock(mutex);
	adjustSeconds = seconds;
}

long long Emulator::rtcAdjustSeconds()
{
	std::lock_guard<std::recursive_mutex> lock(mutex);
	return adjustSeconds;
}

int Emulator::rtcNvRam(int address)
{
	std::lock_guard<std::recursive_mutex> lock(mutex);
	return address >= 0 && address < NV_RAM_SIZE ? nvRam[address] : 0;
}

void Emulator::setRtcNvRam(int address, int value)
{
	std::lock_guard<std::recursive_mutex> lock(mutex);
	if (address >= 0 && address < NV_RAM_SIZE)
	{
		nvRam[address] = value;
	}
}

bool Emulator::rtcNvRamRead(int address)
{
	std::lock_guard<std::recursive_mutex> lock(mutex);
	return address >= 0 && address < NV_RAM_SIZE && nvRamRead[address];
}

bool Emulator::rtcNvRamWritten(int address)
{
	std::lock_guard<std::recursive_mutex> lock(mutex);
	return address >= 0 && address < NV_RAM_SIZE && nvRamWritten[address];
}
