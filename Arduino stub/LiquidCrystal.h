/*
 * Emulated character display (HD44780 style, up to 4 rows of 40 columns) driven in 4-bit mode.
 * All LiquidCrystal objects share the one emulated display shown by the runner.
 */
#ifndef LIQUID_CRYSTAL_H
#define LIQUID_CRYSTAL_H

#include <stdint.h>
#include "Print.h"

class LiquidCrystal : public Print
{
public:
	LiquidCrystal(uint8_t rs, uint8_t enable, uint8_t d4, uint8_t d5, uint8_t d6, uint8_t d7);

	void begin(uint8_t columns, uint8_t rows);
	void clear();
	void home();
	void setCursor(uint8_t column, uint8_t row);
	void cursor();
	void noCursor();
	void blink();
	void noBlink();
	// Defines custom character location (0 to 7) from eight rows of five bits each.
	void createChar(uint8_t location, const uint8_t rows[]);

	// Codes 0 to 7 (and their mirrors 8 to 15) show the custom characters.
	virtual size_t write(uint8_t c);
	using Print::write;
};

#endif
