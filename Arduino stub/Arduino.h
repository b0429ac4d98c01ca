/*
 * What a sketch sees of the emulated board: 14 digital pins 0 to 13 (PWM on 3, 5, 6, 9, 10 and
 * 11) and 6 analog inputs A0 to A5, which are also digital pins 14 to 19.
 */
#ifndef ARDUINO_H
#define ARDUINO_H

#include <stddef.h>
#include <stdint.h>

#include "Print.h"

#define LOW 0
#define HIGH 1

#define INPUT 0
#define OUTPUT 1
#define INPUT_PULLUP 2

#define A0 14
#define A1 15
#define A2 16
#define A3 17
#define A4 18
#define A5 19

typedef uint8_t byte;
typedef bool boolean;

void pinMode(int pin, int mode);
void digitalWrite(int pin, int value);
int digitalRead(int pin);
// Takes 0 to 5 or A0 to A5; returns 0 to 1023.
int analogRead(int pin);
// PWM pins only, value 0 to 255.
void analogWrite(int pin, int value);
void delay(unsigned long milliseconds);
unsigned long millis();

class HardwareSerial : public Print
{
public:
	void begin(long baudRate);
	size_t write(uint8_t c);
	size_t write(const uint8_t *buffer, size_t size);
	using Print::write;
};

extern HardwareSerial Serial;

// Defined by the sketch.
void setup();
void loop();

#endif
