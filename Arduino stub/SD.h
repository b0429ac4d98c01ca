/*
 * Emulated SD card. Its files are real files in the runner's card folder; names are relative to
 * that folder. While the folder is missing (card unmounted) begin fails and no file opens.
 */
#ifndef SD_H
#define SD_H

#include <stdint.h>
#include "Print.h"

#define FILE_READ 1
#define FILE_WRITE 2

class File : public Print
{
public:
	File();
	virtual size_t write(uint8_t c);
	virtual size_t write(const uint8_t *buffer, size_t size);
	using Print::write;
	// The next byte, or -1 at the end of the file (and for a file opened with FILE_WRITE).
	int read();
	// The number of bytes left to read.
	int available();
	void flush();
	void close();
	// True while the file is open.
	operator bool();

private:
	friend class SDClass;
	// The slot while the file is open, else -1.
	int openSlot();
	// Index in the table of open files, and the number of the open that made it; a copy of a
	// closed File stays closed even when its slot is reused.
	int slot;
	int openNumber;
};

class SDClass
{
public:
	// True when the card is present; chipSelect is the pin for the card's chip select.
	bool begin(uint8_t chipSelect = 10);
	// FILE_WRITE appends, creating the file; FILE_READ reads from the start. The File is
	// closed (false) when the file can't be opened.
	File open(const char *name, uint8_t mode = FILE_READ);
	bool exists(const char *name);
	bool remove(const char *name);
};

extern SDClass SD;

#endif
