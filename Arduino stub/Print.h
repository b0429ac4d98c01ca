/*
 * Base of everything a sketch prints to: Serial, LiquidCrystal and SD files. A subclass writes
 * one byte in write(uint8_t); print and println turn text and numbers into bytes.
 */
#ifndef PRINT_H
#define PRINT_H

#include <stddef.h>
#include <stdint.h>

#define DEC 10
#define HEX 16
#define OCT 8
#define BIN 2

class Print
{
public:
	virtual ~Print() {}
	virtual size_t write(uint8_t c) = 0;
	virtual size_t write(const uint8_t *buffer, size_t size);
	size_t write(const char *str);

	size_t print(const char *str);
	size_t print(char c);
	size_t print(unsigned char n, int base = DEC);
	size_t print(int n, int base = DEC);
	size_t print(unsigned int n, int base = DEC);
	size_t print(long n, int base = DEC);
	size_t print(unsigned long n, int base = DEC);
	size_t print(double n, int digits = 2);

	size_t println();
	size_t println(const char *str);
	size_t println(char c);
	size_t println(unsigned char n, int base = DEC);
	size_t println(int n, int base = DEC);
	size_t println(unsigned int n, int base = DEC);
	size_t println(long n, int base = DEC);
	size_t println(unsigned long n, int base = DEC);
	size_t println(double n, int digits = 2);
};

#endif
