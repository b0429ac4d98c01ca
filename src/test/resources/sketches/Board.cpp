// The integration tests' sketch. analogRead(A5) picks what loop() does: 1 to 99 run one case of
// the emulated library's rules (for RalreDexJNIIT); any other value runs the board: pin 2 goes to
// the LED on pin 13, A1 to PWM pin 3, the keypad value on A0 to the LCD, the watchdog is fed and
// each loop waits 100 ms; 100, 200, ... 700 add one action for the runner's tests.
#include <Arduino.h>
#include <LiquidCrystal.h>
#include <RTClib.h>
#include <SD.h>
#include <avr/wdt.h>
#include <stdexcept>
#include <stdio.h>

LiquidCrystal lcd(8, 9, 4, 5, 6, 7);
RTC_DS1307 rtc;
static const uint8_t smiley[8] = {0, 10, 0, 0, 17, 14, 0, 0};
static const uint8_t wide[8] = {0xFF, 0, 0, 0, 0, 0, 0, 0};
static int lastPin2;

static void show(const DateTime &t)
{
	char text[40];
	snprintf(text, sizeof text, "%04d-%02d-%02d %02d:%02d:%02d ", t.year(), t.month(), t.day(), t.hour(), t.minute(), t.second());
	Serial.print(text);
}

void setup()
{
	pinMode(13, OUTPUT);
	pinMode(2, INPUT);
	Serial.begin(9600);
	Serial.println("Hello");
	// A5 at 1023 makes setup fail
	lcd.begin(16, analogRead(A5) == 1023 ? 5 : 2);
	lcd.createChar(1, smiley);
	lcd.print("Keys:");
	lcd.setCursor(15, 0);
	lcd.write(1);
	rtc.begin();
	rtc.writenvram(1, rtc.readnvram(0) + 1);
	wdt_enable(WDTO_2S);
	lastPin2 = -1;
}

static void rule(int command)
{
	switch (command)
	{
	case 1: pinMode(99, OUTPUT); break;
	case 2: pinMode(2, 7); break;
	case 3: digitalWrite(20, HIGH); break;
	case 4: digitalRead(-1); break;
	case 5: analogRead(6); break;
	case 6: analogWrite(4, 10); break;
	case 7: analogWrite(3, 256); break;
	case 8: throw std::runtime_error("boom");
	case 9: throw 42;
	case 10: wdt_enable(10); break;
	case 11: rtc.readnvram(100); break;
	case 12: SD.open("x", 3); break;
	case 13: lcd.begin(41, 2); break;
	case 14: lcd.print("x"); break;
	case 15: lcd.createChar(2, wide); break;
	case 16: lcd.createChar(8, smiley); break;
	case 17: lcd.setCursor(14, 0); lcd.print("abc"); break;
	case 18:
		SD.begin(10);
		for (int i = 0; i < 17; i++)
		{
			SD.open("many.txt", FILE_WRITE);
		}
		break;
	case 19:
		digitalWrite(A2, HIGH);
		pinMode(A2, OUTPUT);
		Serial.print(analogRead(2));
		Serial.print(digitalRead(A1));
		break;
	case 20:
		Serial.print(-1, HEX);
		Serial.print(' ');
		Serial.print(255, BIN);
		Serial.print(' ');
		Serial.print(3.14159);
		Serial.print(' ');
		Serial.print(1e10);
		Serial.print(' ');
		Serial.println(-42);
		Serial.print("\xC3\xA9 \xE9 \xF0\x9F\x98\x80");
		break;
	case 21: lcd.setCursor(0, 5); lcd.write(223); lcd.write(9); lcd.write(200); lcd.cursor(); lcd.blink(); break;
	case 22:
	{
		Serial.print(SD.begin(10));
		Serial.print(SD.exists("a.txt"));
		File file = SD.open("a.txt", FILE_WRITE);
		File copy = file;
		file.print("hi");
		file.close();
		File other = SD.open("b.txt", FILE_WRITE);
		copy.print("lost");
		other.close();
		file = SD.open("/a.txt");
		Serial.print(file.available());
		while (file.available())
		{
			Serial.print((char) file.read());
		}
		Serial.print(file.read());
		file.close();
		Serial.print(SD.exists("a.txt"));
		Serial.print(SD.remove("a.txt"));
		Serial.print(SD.exists("a.txt"));
		SD.remove("b.txt");
		break;
	}
	case 23:
		rtc.adjust(DateTime(2030, 1, 2, 3, 4, 5));
		show(rtc.now());
		show(DateTime("Feb  1 2024", "13:45:07"));
		show(DateTime(24, 2, 29));
		Serial.print(DateTime(24, 2, 29).unixtime());
		break;
	case 24: wdt_disable(); break;
	case 25: wdt_enable(WDTO_15MS); break;
	case 26: delay(300); break;
	}
}

void loop()
{
	int command = analogRead(A5);
	if (command > 0 && command < 100)
	{
		rule(command);
		return;
	}
	int pin2 = digitalRead(2);
	digitalWrite(13, pin2);
	if (pin2 != lastPin2)
	{
		Serial.print("pin 2: ");
		Serial.println(pin2 ? "HIGH" : "LOW");
		lastPin2 = pin2;
	}
	analogWrite(3, analogRead(A1) / 4);
	lcd.setCursor(0, 1);
	lcd.print(analogRead(A0));
	lcd.print("    ");
	if (command == 400)
	{
		lcd.cursor();
		lcd.blink();
	}
	else
	{
		lcd.noCursor();
		lcd.noBlink();
	}
	if (command == 100 && SD.begin(10))
	{
		File file = SD.open("log.txt", FILE_WRITE);
		file.print("data");
		file.close();
	}
	if (command == 300)
	{
		rtc.adjust(DateTime(2030, 1, 2, 3, 4, 5));
	}
	if (command == 500)
	{
		lcd.setCursor(12, 0);
		lcd.print("long text");
	}
	if (command == 600)
	{
		lcd.createChar(9, smiley);
	}
	if (command == 700)
	{
		static long printed = 0;
		Serial.print("n=");
		Serial.println(++printed);
	}
	if (command != 200)
	{
		wdt_reset();
	}
	delay(100);
}
