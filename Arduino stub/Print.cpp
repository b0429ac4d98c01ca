/*
 * Every print and println turns its value into text and writes it, with println's "\n", in one
 * write(buffer, size) call, so Serial sends it as one piece.
 */
#include "Print.h"

#include <math.h>
#include <stdio.h>
#include <string.h>
#include <string>

static size_t send(Print &print, const std::string &text, bool newline)
{
	std::string line = newline ? text + "\n" : text;
	return print.write((const uint8_t *) line.data(), line.size());
}

// Bases outside 2 to 36 print in base 10.
static std::string digits(unsigned long n, int base)
{
	if (base < 2 || base > 36)
	{
		base = 10;
	}
	std::string text;
	do
	{
		int digit = n % base;
		text.insert(text.begin(), (char) (digit < 10 ? '0' + digit : 'A' + digit - 10));
		n /= base;
	}
	while (n > 0);
	return text;
}

// As on the board, a negative number has a minus sign in base 10 only; in other bases it prints
// as its 32-bit two's complement (-1 in HEX is FFFFFFFF).
static std::string signedDigits(long n, int base)
{
	if (n >= 0)
	{
		return digits(n, base);
	}
	if (base == 10 || base < 2 || base > 36)
	{
		return "-" + digits(0UL - (unsigned long) n, 10);
	}
	return digits((uint32_t) n, base);
}

// As on the board: "nan", "inf", and "ovf" beyond the 32-bit range.
static std::string decimals(double n, int digits)
{
	if (isnan(n))
	{
		return "nan";
	}
	if (isinf(n))
	{
		return "inf";
	}
	if (n > 4294967040.0 || n < -4294967040.0)
	{
		return "ovf";
	}
	char text[300];
	snprintf(text, sizeof text, "%.*f", digits < 0 ? 0 : digits > 255 ? 255 : digits, n);
	return text;
}

size_t Print::write(const uint8_t *buffer, size_t size)
{
	size_t written = 0;
	while (written < size && write(buffer[written]) == 1)
	{
		written++;
	}
	return written;
}

size_t Print::write(const char *str)
{
	return str == nullptr ? 0 : write((const uint8_t *) str, strlen(str));
}

size_t Print::print(const char *str)
{
	return write(str);
}

size_t Print::print(char c)
{
	return send(*this, std::string(1, c), false);
}

size_t Print::print(unsigned char n, int base)
{
	return send(*this, digits(n, base), false);
}

size_t Print::print(int n, int base)
{
	return send(*this, signedDigits(n, base), false);
}

size_t Print::print(unsigned int n, int base)
{
	return send(*this, digits(n, base), false);
}

size_t Print::print(long n, int base)
{
	return send(*this, signedDigits(n, base), false);
}

size_t Print::print(unsigned long n, int base)
{
	return send(*this, digits(n, base), false);
}

size_t Print::print(double n, int digits)
{
	return send(*this, decimals(n, digits), false);
}

size_t Print::println()
{
	return write("\n");
}

size_t Print::println(const char *str)
{
	return send(*this, str, true);
}

size_t Print::println(char c)
{
	return send(*this, std::string(1, c), true);
}

size_t Print::println(unsigned char n, int base)
{
	return send(*this, digits(n, base), true);
}

size_t Print::println(int n, int base)
{
	return send(*this, signedDigits(n, base), true);
}

size_t Print::println(unsigned int n, int base)
{
	return send(*this, digits(n, base), true);
}

size_t Print::println(long n, int base)
{
	return send(*this, signedDigits(n, base), true);
}

size_t Print::println(unsigned long n, int base)
{
	return send(*this, digits(n, base), true);
}

size_t Print::println(double n, int digits)
{
	return send(*this, decimals(n, digits), true);
}
