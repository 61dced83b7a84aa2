# Stage 1. The first line must change the state (2: state 9, the stage name), or state 105
# would run initGame again. Then the level pack and the first area's script from the pack.
2 卡特镇
0 /l1.pak
1 /a1.s
