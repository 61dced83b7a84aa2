# Stage 3
2 龙穴
: st=3
0 /l3.pak
1 /a3.s
