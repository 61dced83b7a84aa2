# Door (20,4) of m1a, event 1: a notice the first time, then layout 3 (same wave as 0, but
# tile events are off, so the hero can step off the door; exit becomes hero tile (42,10)).
; door>0
= shut
<
9 告示,村外出现了怪物，请小心。,1
shut:
: door=door+1
: lay=3
H 6
>
