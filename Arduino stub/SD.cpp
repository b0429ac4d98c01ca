#include "SD.h"
#include "Emulator.h"

#include <stdio.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

static const int MAX_OPEN_FILES = 16;

SDClass SD;

// The card folder, ending with a separator.
static char cardPath[4096];
// -1 until begin has been called.
static int chipSelectPin = -1;
static int filesOpened = 0;
static int bytesWritten = 0;
static FILE *openFiles[MAX_OPEN_FILES];
static int openNumbers[MAX_OPEN_FILES];
// Never reset, so every open gets its own number.
static int lastOpenNumber = 0;

// True when begin has been called and the card folder exists.
static bool cardReady()
{
	struct stat status;
	return chipSelectPin >= 0 && stat(cardPath, &status) == 0 && S_ISDIR(status.st_mode);
}

static void fullPath(const char *name, char *path, size_t size)
{
	while (*name == '/')
	{
		name++;
	}
	snprintf(path, size, "%s%s", cardPath, name);
}

File::File()
{
	slot = -1;
	openNumber = 0;
}

int File::openSlot()
{
	if (slot >= 0 && openFiles[slot] != NULL && openNumbers[slot] == openNumber)
	{
		return slot;
	}
	return -1;
}

size_t File::write(uint8_t c)
{
	return write(&c, 1);
}

size_t File::write(const uint8_t *buffer, size_t size)
{
	std::lock_guard<std::recursive_mutex> lock(Emulator::mutex);
	if (openSlot() < 0)
	{
		return 0;
	}
	size_t written = fwrite(buffer, 1, size, openFiles[slot]);
	bytesWritten += written;
	return written;
}

int File::read()
{
	std::lock_guard<std::recursive_mutex> lock(Emulator::mutex);
	if (openSlot() < 0)
	{
		return -1;
	}
	int c = fgetc(openFiles[slot]);
	return c == EOF ? -1 : c;
}

int File::available()
{
	std::lock_guard<std::recursive_mutex> lock(Emulator::mutex);
	if (openSlot() < 0)
	{
		return 0;
	}
	FILE *stream = openFiles[slot];
	long position = ftell(stream);
	fseek(stream, 0, SEEK_END);
	long size = ftell(stream);
	fseek(stream, position, SEEK_SET);
	return size > position ? (int) (size - position) : 0;
}

void File::flush()
{
	std::lock_guard<std::recursive_mutex> lock(Emulator::mutex);
	if (openSlot() >= 0)
	{
		fflush(openFiles[slot]);
	}
}

void File::close()
{
	std::lock_guard<std::recursive_mutex> lock(Emulator::mutex);
	if (openSlot() >= 0)
	{
		fclose(openFiles[slot]);
		openFiles[slot] = NULL;
	}
	slot = -1;
}

File::operator bool()
{
	std::lock_guard<std::recursive_mutex> lock(Emulator::mutex);
	return openSlot() >= 0;
}

bool SDClass::begin(uint8_t chipSelect)
{
	std::lock_guard<std::recursive_mutex> lock(Emulator::mutex);
	chipSelectPin = chipSelect;
	return cardReady();
}

File SDClass::open(const char *name, uint8_t mode)
{
	std::lock_guard<std::recursive_mutex> lock(Emulator::mutex);
	if (mode != FILE_READ && mode != FILE_WRITE)
	{
		Emulator::fail("SD: open(\"%s\", %d): the mode must be FILE_READ or FILE_WRITE", name, mode);
	}
	File file;
	if (!cardReady())
	{
		return file;
	}
	int freeSlot = 0;
	while (openFiles[freeSlot] != NULL)
	{
		if (++freeSlot == MAX_OPEN_FILES)
		{
			Emulator::fail("SD: open(\"%s\"): %d files are open already; close files when done with them", name, MAX_OPEN_FILES);
		}
	}
	char path[4352];
	fullPath(name, path, sizeof(path));
	FILE *stream = fopen(path, mode == FILE_WRITE ? "ab" : "rb");
	if (stream == NULL)
	{
		return file;
	}
	openFiles[freeSlot] = stream;
	openNumbers[freeSlot] = ++lastOpenNumber;
	filesOpened++;
	file.slot = freeSlot;
	file.openNumber = lastOpenNumber;
	return file;
}

bool SDClass::exists(const char *name)
{
	std::lock_guard<std::recursive_mutex> lock(Emulator::mutex);
	char path[4352];
	fullPath(name, path, sizeof(path));
	struct stat status;
	return cardReady() && stat(path, &status) == 0;
}

bool SDClass::remove(const char *name)
{
	std::lock_guard<std::recursive_mutex> lock(Emulator::mutex);
	char path[4352];
	fullPath(name, path, sizeof(path));
	return cardReady() && unlink(path) == 0;
}

void Emulator::sdInit(const char *sdCardPath)
{
	std::lock_guard<std::recursive_mutex> lock(mutex);
	for (int i = 0; i < MAX_OPEN_FILES; i++)
	{
		if (openFiles[i] != NULL)
		{
			fclose(openFiles[i]);
			openFiles[i] = NULL;
		}
	}
	snprintf(cardPath, sizeof(cardPath), "%s", sdCardPath);
	chipSelectPin = -1;
	filesOpened = 0;
	bytesWritten = 0;
}

int Emulator::sdFilesOpened()
{
	std::lock_guard<std::recursive_mutex> lock(mutex);
	return filesOpened;
}

int Emulator::sdCurrentlyOpenFiles()
{
	std::lock_guard<std::recursive_mutex> lock(mutex);
	int count = 0;
	for (int i = 0; i < MAX_OPEN_FILES; i++)
	{
		if (openFiles[i] != NULL)
		{
			count++;
		}
	}
	return count;
}

int Emulator::sdBytesWritten()
{
	std::lock_guard<std::recursive_mutex> lock(mutex);
	return bytesWritten;
}

bool Emulator::isPinUsedBySd(int pin)
{
	std::lock_guard<std::recursive_mutex> lock(mutex);
	return chipSelectPin >= 0 && (pin == chipSelectPin || pin == 11 || pin == 12 || pin == 13);
}
