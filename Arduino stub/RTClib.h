/*
 * Emulated DS1307 real-time clock with 100 bytes of battery-backed NV RAM. The clock runs on the
 * computer's clock plus the offset set by adjust; the runner keeps both the offset and the NV RAM
 * between runs.
 */
#ifndef RTCLIB_H
#define RTCLIB_H

#include <stdint.h>

// A date and time of day (UTC wall time), from 1970 on.
class DateTime
{
public:
	// Seconds since 1970-01-01 00:00:00; the default is 2000-01-01 00:00:00.
	DateTime(uint32_t seconds = 946684800);
	// A year below 100 counts from 2000.
	DateTime(uint16_t year, uint8_t month, uint8_t day, uint8_t hour = 0, uint8_t minute = 0, uint8_t second = 0);
	// From the compiler's __DATE__ ("Jan 31 2024") and __TIME__ ("13:45:00").
	DateTime(const char *date, const char *time);

	uint16_t year() const;
	uint8_t month() const;
	uint8_t day() const;
	uint8_t hour() const;
	uint8_t minute() const;
	uint8_t second() const;
	// Seconds since 1970-01-01 00:00:00.
	uint32_t unixtime() const;

private:
	uint16_t yearValue;
	uint8_t monthValue, dayValue, hourValue, minuteValue, secondValue;
};

class RTC_DS1307
{
public:
	RTC_DS1307();
	bool begin();
	// Always true: the emulated clock never stops.
	bool isrunning();
	DateTime now();
	void adjust(const DateTime &dateTime);
	// NV RAM addresses are 0 to 99.
	uint8_t readnvram(int address);
	void writenvram(int address, uint8_t value);
};

#endif
