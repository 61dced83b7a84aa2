# Stage 1, area 2, layout 1 (run by state 4 at the exit). Killing 2 shows 4, killing 4 shows
# 3, 5, 6, killing 6 shows the boss (type 7, slot 7); its fall ends the stage.
: part=2
: lay=1
3 /m1b,/t1.png
8 2,6
4 1,0,7,6,1,0,19
4 1,0,9,9,1,0,13
4 1,0,12,5,0,0,18
4 1,0,13,10,0,0,14
4 1,0,15,6,0,0,15
4 1,0,16,9,0,0,17
4 7,0,14,7,0,0,-1
@ 10,120,24
7
>
