# Stage 3, area 1, layout 3 (tile events off). Same reveals as layout 0. Exit: hero tile (42,10).
: lay=3
3 /m3a,/t3.png
8 2,6
4 1,0,9,6,1,0,13
4 3,0,11,9,1,0,10
4 1,0,19,7,0,0,19
4 3,0,22,10,0,0,11
4 1,0,31,6,0,0,15
4 3,0,34,9,0,0,12
@ 14,240,28
@ 10,520,24
7
>
