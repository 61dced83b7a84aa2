# Stage 1, area 1, layout 0. 4 type,facing(1 right),x,y,visible,animation,item (tiles).
# Wave: slots 1-2 shown, killing 2 shows 3-4, killing 4 shows 5-6; the last of 1-6 to fall
# starts state 4 (and drops nothing). Exit: hero tile (42,7).
: lay=0
3 /m1a,/t1.png
8 2,6
5 u_r
4 1,0,9,6,1,0,13
4 3,0,11,9,1,0,14
4 1,0,19,7,0,0,15
4 3,0,22,10,0,0,17
4 1,0,31,6,0,0,19
4 3,0,34,9,0,0,16
# slot 7: type 2 picks its sheet from variable 2 when first built (3: cpu1.png); layout 0
# keeps its portrait h_2. Melee leaves it standing (it hides only after animation 8), so it
# stays out of slots 1-6.
: lay=3
4 2,0,26,12,1,0,-1
: lay=0
6 1,d_l
@ 10,96,24
@ 11,200,16
@ 12,300,40
@ 13,420,44
@ 14,560,28
7
# intro dialog (state 31)
H 31
>
