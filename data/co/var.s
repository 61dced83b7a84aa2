# Run at once by initGame before each stage script. The four script variables (the table holds
# four): stage, door visits, lay = variable 2 (the layout that reset2, updateActor and state 4
# read), part of the stage.
? st,1
? door,0
? lay,0
? part,1
