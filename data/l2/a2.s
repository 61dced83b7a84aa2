# Stage 2, area 1, layout 4 (portraits h_0, h_1, h_3: types 1 and 3 only). Same reveals as
# layout 0. Exit: hero tile (42,10). spawnItem drops nothing for items 10-12.
: lay=4
3 /m2a,/t2.png
8 2,6
4 1,0,9,6,1,0,10
4 3,0,11,9,1,0,13
4 1,0,19,7,0,0,11
4 3,0,22,10,0,0,19
4 1,0,31,6,0,0,14
4 3,0,34,9,0,0,12
@ 12,150,40
@ 13,380,44
7
>
