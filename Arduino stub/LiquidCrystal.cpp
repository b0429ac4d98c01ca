#include "LiquidCrystal.h"
#include "Emulator.h"

#include <string.h>

static const int MAX_COLUMNS = 40;
static const int MAX_ROWS = 4;

// Set by the constructor when the library is loaded, so lcdInit keeps it.
static int lcdPins[6] = { -1, -1, -1, -1, -1, -1 };

// Options from the runner, kept across lcdInit.
static bool ignoreLongLines = false;
static bool validateCustomChars = false;

// Run-time state, reset by lcdInit. displayColumns is 0 until begin has been called.
static int displayColumns = 0;
static int displayRows = 0;
static char text[MAX_ROWS][MAX_COLUMNS];
static int cursorColumn = 0;
static int cursorRow = 0;
static bool cursorVisible = false;
static bool cursorBlink = false;
static uint8_t customCharacters[8][8];
static bool customCharacterDefined[8];

LiquidCrystal::LiquidCrystal(uint8_t rs, uint8_t enable, uint8_t d4, uint8_t d5, uint8_t d6, uint8_t d7)
{
	lcdPins[0] = rs;
	lcdPins[1] = enable;
	lcdPins[2] = d4;
	lcdPins[3] = d5;
	lcdPins[4] = d6;
	lcdPins[5] = d7;
}

void LiquidCrystal::begin(uint8_t columnCount, uint8_t rowCount)
{
	std::lock_guard<std::recursive_mutex> lock(Emulator::mutex);
	if (columnCount < 1 || columnCount > MAX_COLUMNS || rowCount < 1 || rowCount > MAX_ROWS)
	{
		Emulator::fail("LiquidCrystal: begin(%d, %d): the display must have 1 to %d columns and 1 to %d rows", columnCount, rowCount, MAX_COLUMNS, MAX_ROWS);
	}
	displayColumns = columnCount;
	displayRows = rowCount;
	cursorVisible = false;
	cursorBlink = false;
	clear();
}

void LiquidCrystal::clear()
{
	std::lock_guard<std::recursive_mutex> lock(Emulator::mutex);
	memset(text, ' ', sizeof(text));
	home();
}

void LiquidCrystal::home()
{
	setCursor(0, 0);
}

void LiquidCrystal::setCursor(uint8_t column, uint8_t row)
{
	std::lock_guard<std::recursive_mutex> lock(Emulator::mutex);
	// Like the real library, a row past the last one means the last row.
	cursorRow = row < displayRows ? row : (displayRows > 0 ? displayRows - 1 : 0);
	cursorColumn = column;
}

void LiquidCrystal::cursor()
{
	std::lock_guard<std::recursive_mutex> lock(Emulator::mutex);
	cursorVisible = true;
}

void LiquidCrystal::noCursor()
{
	std::lock_guard<std::recursive_mutex> lock(Emulator::mutex);
	cursorVisible = false;
}

void LiquidCrystal::blink()
{
	std::lock_guard<std::recursive_mutex> lock(Emulator::mutex);
	cursorBlink = true;
}

void LiquidCrystal::noBlink()
{
	std::lock_guard<std::recursive_mutex> lock(Emulator::mutex);
	cursorBlink = false;
}

void LiquidCrystal::createChar(uint8_t location, const uint8_t rows[])
{
	std::lock_guard<std::recursive_mutex> lock(Emulator::mutex);
	if (validateCustomChars)
	{
		if (location > 7)
		{
			Emulator::fail("LiquidCrystal: createChar(%d, ...): the location must be 0 to 7", location);
		}
		for (int i = 0; i < 8; i++)
		{
			if (rows[i] > 0x1F)
			{
				Emulator::fail("LiquidCrystal: createChar(%d, ...): row %d is 0x%02X, wider than five bits (at most 0x1F)", location, i, rows[i]);
			}
		}
	}
	location &= 7;
	for (int i = 0; i < 8; i++)
	{
		customCharacters[location][i] = rows[i] & 0x1F;
	}
	customCharacterDefined[location] = true;
}

size_t LiquidCrystal::write(uint8_t c)
{
	std::lock_guard<std::recursive_mutex> lock(Emulator::mutex);
	if (displayColumns == 0)
	{
		Emulator::fail("LiquidCrystal: writing to the display before begin(columns, rows)");
	}
	if (cursorColumn >= displayColumns)
	{
		if (ignoreLongLines)
		{
			return 1;
		}
		Emulator::fail("LiquidCrystal: text too long: writing '%c' (%d) at column %d of row %d, but the display has only %d columns (with Options > Validate LCD print length off, such characters are dropped)", c >= ' ' && c < 127 ? c : '?', c, cursorColumn, cursorRow, displayColumns);
	}
	// Codes 8 to 15 mirror the custom characters 0 to 7; 223 is the display's degree sign, which
	// the runner shows for '~'; other codes outside printable ASCII show blank.
	if (c < 16)
	{
		c &= 7;
	}
	else if (c == 223)
	{
		c = '~';
	}
	else if (c < ' ' || c > 126)
	{
		c = ' ';
	}
	text[cursorRow][cursorColumn++] = c;
	return 1;
}

void Emulator::lcdInit()
{
	std::lock_guard<std::recursive_mutex> lock(mutex);
	displayColumns = 0;
	displayRows = 0;
	memset(text, ' ', sizeof(text));
	cursorColumn = 0;
	cursorRow = 0;
	cursorVisible = false;
	cursorBlink = false;
	memset(customCharacterDefined, 0, sizeof(customCharacterDefined));
}

void Emulator::setIgnoreLongDisplayLines(bool ignoreLongDisplayLines)
{
	std::lock_guard<std::recursive_mutex> lock(mutex);
	ignoreLongLines = ignoreLongDisplayLines;
}

void Emulator::setValidateLCDCustomChars(bool validateLCDCustomChars)
{
	std::lock_guard<std::recursive_mutex> lock(mutex);
	validateCustomChars = validateLCDCustomChars;
}

bool Emulator::lcdText(std::string &result)
{
	std::lock_guard<std::recursive_mutex> lock(mutex);
	if (displayColumns == 0)
	{
		return false;
	}
	result.clear();
	for (int row = 0; row < displayRows; row++)
	{
		if (row > 0)
		{
			result += '\n';
		}
		result.append(text[row], displayColumns);
	}
	return true;
}

int Emulator::lcdCursorColumn()
{
	std::lock_guard<std::recursive_mutex> lock(mutex);
	return cursorColumn;
}

int Emulator::lcdCursorRow()
{
	std::lock_guard<std::recursive_mutex> lock(mutex);
	return cursorRow;
}

bool Emulator::lcdCursorVisible()
{
	std::lock_guard<std::recursive_mutex> lock(mutex);
	return cursorVisible;
}

bool Emulator::lcdCursorBlink()
{
	std::lock_guard<std::recursive_mutex> lock(mutex);
	return cursorBlink;
}

bool Emulator::lcdCustomCharacter(int index, unsigned char result[8])
{
	std::lock_guard<std::recursive_mutex> lock(mutex);
	if (index < 0 || index > 7 || !customCharacterDefined[index])
	{
		return false;
	}
	memcpy(result, customCharacters[index], 8);
	return true;
}

bool Emulator::isPinUsedByLcd(int pin)
{
	std::lock_guard<std::recursive_mutex> lock(mutex);
	for (int i = 0; i < 6; i++)
	{
		if (lcdPins[i] == pin)
		{
			return true;
		}
	}
	return false;
}
