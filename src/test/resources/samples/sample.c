/* Source of sample-x86_64.elf (gcc -O1 -no-pie) and sample-aarch64.elf (aarch64-linux-gnu-gcc -O1):
   see README. The .rodata table below is an address array into .text. */
#include <stdio.h>
int twice(int x) { return x * 2; }
int add3(int a, int b, int c) { return a + b + c; }
int frame(int n) { volatile int buf[40]; for (int i = 0; i < 40; i++) buf[i] = i * n; return buf[n % 40]; }
#ifdef __x86_64__
__asm__(".section .rodata\n.globl table\ntable: .long twice, add3, frame, main\n.text\n");
#endif
int main(int argc, char **argv) { printf("%d %s\n", frame(argc) + add3(argc, 2, 3) + twice(argc), argv[0]); return 0; }
