# Stage 2
2 悲伤沼泽
: st=2
0 /l2.pak
1 /a2.s
