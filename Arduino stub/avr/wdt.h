/*
 * Emulated watchdog. The runner adds the time that setup() and loop() run and stops the sketch
 * when it passes the limit without a wdt_reset().
 */
#ifndef AVR_WDT_H
#define AVR_WDT_H

#include <stdint.h>

#define WDTO_15MS 0
#define WDTO_30MS 1
#define WDTO_60MS 2
#define WDTO_120MS 3
#define WDTO_250MS 4
#define WDTO_500MS 5
#define WDTO_1S 6
#define WDTO_2S 7
#define WDTO_4S 8
#define WDTO_8S 9

// Starts the watchdog with a timeout WDTO_15MS to WDTO_8S.
void wdt_enable(uint8_t timeout);
void wdt_reset();
void wdt_disable();

#endif
