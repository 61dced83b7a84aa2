import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Canvas holding the shared actor table. player, actors and actorCount are static, so every runAi
 * call reads and updates the same global state.
 */
public class GameCanvas extends Canvas implements Runnable {
    private int[] bonusTimers;
    public static Image titleImage;
    public static Image sharedImage;
    private Image menuImage1;
    private Image menuImage2;
    private Image menuImage3;
    private Image[] frameImages;
    public static int screenWidth;
    public static byte packedData[];
    public static Actor player;
    public static int actorCount;

    /**
     * The table has fixed size 30. The scans in runAi read actors[1] to actors[actorCount - 1], so
     * those slots must be non-null and actorCount at most 30. Slot 0 is never scanned.
     */
    public static Actor actors[] = new Actor[30];

    /**
     * When set, runAi stops turning actors toward the player.
     */
    public boolean bossDefeated;

    // One AI step for an actor: turn it toward the player, then advance its state by actor type.
    public void runAi(Actor actor) {
        // Only visible, unhidden actors with a positive originY are turned or updated. Others are
        // skipped entirely and keep their flags, state and counter unchanged.
        if (!actor.hidden && actor.originY > 0
                && actor.visible) {
            // Once bossDefeated is set, no actor turns toward the player. The turn runs for every
            // type before the type switch, even when the switch then exits early.
            if (player.direction > 0 && !bossDefeated) {
                // Turn to face the player by comparing centres offset by half body widths. Example
                // with the player facing right: actor screenX 100, bodyWidth 20, player screenX
                // 80, bodyWidth 16 gives 100 + 10 - 80 - 8 = 22 > 0, so an actor facing right
                // turns round.
                if (actor.direction > 0
                        && ((actor.screenX + (actor.bodyWidth >> 1))
                        - player.screenX - (player.bodyWidth >> 1)) > 0) {
                    actor.flip(-actor.direction);
                } else if (actor.direction < 0
                        && ((actor.screenX - (actor.bodyWidth >> 1))
                        - player.screenX - (player.bodyWidth >> 1)) < 0) {
                    actor.flip(-actor.direction);
                }
            } else if (player.direction <= 0 && !bossDefeated) {
                // With the player facing left, the player's half width is added instead. Same
                // numbers: 100 + 10 - 80 + 8 = 38 > 0 flips an actor facing right. An actor facing
                // left at 60 gives 60 - 10 - 80 + 8 = -22 < 0 and flips too.
                if (actor.direction > 0
                        && ((actor.screenX + (actor.bodyWidth >> 1))
                        - player.screenX + (player.bodyWidth >> 1)) > 0) {
                    actor.flip(-actor.direction);
                } else if (actor.direction < 0
                        && ((actor.screenX - (actor.bodyWidth >> 1))
                        - player.screenX + (player.bodyWidth >> 1)) < 0) {
                    actor.flip(-actor.direction);
                }
            }

            switch (actor.type) {
                case 1:
                case 3:
                    // From animation 3 on, the actor's state is left untouched this tick; only the
                    // facing turn above has applied.
                    if (actor.animationId >= 3) {
                        break;
                    }

                    // flag when another visible, active actor is present
                    for (int i = 1; i < actorCount; ++i) {
                        if (actors[i].visible
                                && (actors[i].index != actor.index)
                                && actors[i].active && !actors[i].hidden) {
                            // The scan only sets hurt and never clears it. It stays set until a
                            // hurt branch below clears it, even after the other actor is gone.
                            actor.hurt = true;
                            break;
                        }
                    }

                    // facingLocked acts as a token. Each actor claims it, then gives it up if any
                    // other visible actor that is not type 7 already holds it. An actor processed
                    // earlier keeps the token and a later one yields. Hidden actors still count as
                    // holders here. An actor that leaves early because animationId >= 3 keeps its
                    // old flag and goes on blocking others.
                    actor.facingLocked = true;
                    for (int i = 1; i < actorCount; ++i) {
                        if (actors[i].visible
                                && (actors[i].index != actor.index)
                                && (actors[i].type != 7)
                                && actors[i].facingLocked) {
                            actor.facingLocked = false;
                            break;
                        }
                    }

                    if (actor.facingLocked) {
                        // When hurt and facing the same way as the player, first line up within 7
                        // vertically, then push right and attack within 30. When facing the other
                        // way, walk left while screenX stays within 0 to screenWidth inclusive,
                        // then fall back to animation 0 and stop being hurt.
                        if (actor.hurt) {
                            if (actor.direction == player.direction) {
                                if (Math.abs(actor.posY - player.posY) > 7) {
                                    if ((actor.posY - player.posY) < 0) {
                                        moveActorDown(actor);
                                    } else {
                                        moveActorUp(actor);
                                    }
                                } else {
                                    moveActorRight(actor);
                                    if (Math.abs(actor.hitX - player.hitX) < 30) {
                                        setState(actor, 8);
                                    }
                                    // For the token holder, hurt clears as soon as it is lined up,
                                    // whether or not it got close enough to attack.
                                    actor.hurt = false;
                                }
                            } else {
                                if ((actor.screenX <= screenWidth)
                                        && actor.screenX >= 0) {
                                    moveActorLeft(actor);
                                } else {
                                    if (actor.animationId != 0) {
                                        actor.setAnimation(0);
                                    }

                                    actor.hurt = false;
                                }
                            }
                        } else if (!actor.active) {
                            if (!((actor.animationId == 3)
                                    || (actor.animationId == 4))) {
                                // spawnDelay holds the AI state written by setState, and maxSpeed
                                // counts ticks spent in that state.
                                switch (actor.spawnDelay) {
                                    case 0:
                                        // State 0 waits six ticks before moving to state 1.
                                        if (++actor.maxSpeed > 5) {
                                            setState(actor, 1);
                                        }
                                        break;

                                    case 1:
                                        if (actor.animationId != 0) {
                                            actor.setAnimation(0);
                                        }

                                        if (++actor.maxSpeed > 4) {
                                            setState(actor, 2);
                                        }
                                        break;

                                    // Approach for nineteen ticks, closing a vertical gap over 7
                                    // first and then moving right. Getting within 35 horizontally
                                    // attacks, and the twentieth tick moves to state 3.
                                    case 2:
                                        if ((++actor.maxSpeed) < 20) {
                                            if (Math.abs(actor.posY
                                                            - player.posY)
                                                    > 7) {
                                                if ((actor.posY - player.posY)
                                                        < 0) {
                                                    moveActorDown(actor);
                                                } else {
                                                    moveActorUp(actor);
                                                }
                                            } else {
                                                moveActorRight(actor);
                                                if (Math.abs(actor.hitX
                                                                - player.hitX)
                                                        < 35) {
                                                    setState(actor, 8);
                                                }
                                            }
                                        } else {
                                            setState(actor, 3);
                                        }
                                        break;

                                    case 3:
                                        // State 3 always ends in setState below, which resets
                                        // maxSpeed to 0. So this state lasts one tick and its
                                        // counter test always passes.
                                        if (++actor.maxSpeed < 20) {
                                            if ((actor.posY - player.posY)
                                                    < 0) {
                                                moveActorDown(actor);
                                            } else {
                                                moveActorUp(actor);
                                            }
                                        }

                                        moveActorRight(actor);

                                        // Attack only within 40 horizontally and under 7
                                        // vertically; otherwise return to approaching in state 2.
                                        if ((Math.abs(actor.hitX - player.hitX)
                                                < 40)
                                                && (Math.abs(actor.posY
                                                                - player.posY)
                                                < 7)) {
                                            setState(actor, 8);
                                        } else {
                                            setState(actor, 2);
                                        }
                                        break;

                                    // Retreat left for nine ticks, then switch to state 3 on the
                                    // tenth.
                                    case 4:
                                        if (++actor.maxSpeed < 10) {
                                            moveActorLeft(actor);
                                        } else {
                                            setState(actor, 3);
                                        }
                                        break;

                                    case 5:
                                        if (++actor.maxSpeed > 4) {
                                            setState(actor, 3);
                                        }
                                        break;

                                    // Attack state: hold animation 2 for three ticks, then retreat
                                    // via state 4 if the player is active, or wait in state 5 if
                                    // not.
                                    case 8:
                                        if (actor.animationId != 2) {
                                            actor.setAnimation(2);
                                        }

                                        if ((++actor.maxSpeed) > 2) {
                                            if (!player.active) {
                                                setState(actor, 5);
                                            } else {
                                                setState(actor, 4);
                                            }
                                        }
                                        break;
                                }
                            }
                        }
                    } else {
                        // Without the token, hurt clears here only when the attack triggers within
                        // 30. Lined up but farther away, the actor keeps pushing right on later
                        // ticks.
                        if (actor.hurt) {
                            if (actor.direction == player.direction) {
                                if (Math.abs(actor.posY - player.posY) > 7) {
                                    if ((actor.posY - player.posY) < 0) {
                                        moveActorDown(actor);
                                    } else {
                                        moveActorUp(actor);
                                    }
                                } else {
                                    moveActorRight(actor);
                                    if (Math.abs(actor.hitX - player.hitX) < 30) {
                                        setState(actor, 8);
                                        actor.hurt = false;
                                    }
                                }
                            } else if ((actor.screenX <= screenWidth)
                                    && actor.screenX >= 0) {
                                moveActorLeft(actor);
                            } else {
                                if (actor.animationId != 0) {
                                    actor.setAnimation(0);
                                }

                                actor.hurt = false;
                            }
                        } else {
                            // Without the token, the pattern is looser. State 2 closes vertically
                            // and drifts left for up to 29 ticks, state 3 moves vertically and
                            // right for 19, then the cycle restarts at state 1. Only animation 4
                            // freezes it.
                            if (!actor.active && actor.animationId != 4) {
                                switch (actor.spawnDelay) {
                                    case 0:
                                        if (++actor.maxSpeed > 4) {
                                            setState(actor, 1);
                                        }
                                        break;

                                    case 1:
                                        if (actor.animationId != 0) {
                                            actor.setAnimation(0);
                                        }

                                        if (++actor.maxSpeed > 4) {
                                            setState(actor, 2);
                                        }
                                        break;

                                    case 2:
                                        if (++actor.maxSpeed < 30) {
                                            if (Math.abs(actor.posY - player.posY)
                                                    > 7) {
                                                if ((actor.posY - player.posY)
                                                        < 0) {
                                                    moveActorDown(actor);
                                                } else {
                                                    moveActorUp(actor);
                                                }
                                            } else {
                                                moveActorLeft(actor);
                                            }
                                        } else {
                                            setState(actor, 3);
                                        }
                                        break;

                                    case 3:
                                        if (++actor.maxSpeed < 20) {
                                            if ((actor.posY - player.posY) < 0) {
                                                moveActorDown(actor);
                                            } else {
                                                moveActorUp(actor);
                                            }

                                            moveActorRight(actor);
                                        } else {
                                            setState(actor, 1);
                                        }
                                        break;

                                    case 4:
                                        if (++actor.maxSpeed < 10) {
                                            moveActorLeft(actor);
                                        }
                                        // setState runs whether or not the actor moved, so state 4
                                        // lasts a single tick and hands over to state 3.
                                        setState(actor, 3);
                                        break;

                                    case 5:
                                        if (++actor.maxSpeed > 4) {
                                            setState(actor, 2);
                                        }
                                        break;

                                    case 8:
                                        if (actor.animationId != 2) {
                                            actor.setAnimation(2);
                                        }

                                        // After an attack, an actor without the token returns to
                                        // state 2 rather than retreating in state 4.
                                        if (++actor.maxSpeed > 2) {
                                            if (!player.active) {
                                                setState(actor, 5);
                                            } else {
                                                setState(actor, 2);
                                            }
                                        }
                                        break;
                                }
                            }

                            // This test sits outside both the state switch and the active check.
                            // Whenever the actor is not hurt and is within 25 horizontally and
                            // under 7 vertically of the player, it enters state 8, overriding
                            // whatever state the switch chose this tick, even for an active actor.
                            if ((Math.abs(actor.hitX - player.hitX) < 25)
                                    && (Math.abs(actor.posY - player.posY)
                                    < 7)) {
                                setState(actor, 8);
                            }
                        }
                    }
                    break;

                case 2:
                    // Animations 6 to 10 end the step for type 2. Returning here is the same as a
                    // break, since nothing follows the switch.
                    if ((actor.animationId >= 6) && (actor.animationId <= 10)) {
                        return;
                    }

                    // flag when another visible, active actor is present
                    for (int i = 1; i < actorCount; ++i) {
                        if (actors[i].visible
                                && (actors[i].index != actor.index)
                                && actors[i].active
                                && !actors[i].hidden) {
                            actor.hurt = true;
                            break;
                        }
                    }

                    actor.facingLocked = true;
                    if (actor.type != 9) {
                        for (int i = 1; i < actorCount; ++i) {
                            if (actors[i].visible
                                    && (actors[i].index != actor.index)
                                    && (actors[i].type != 7)
                                    && actors[i].facingLocked) {
                                actor.facingLocked = false;
                                break;
                            }
                        }
                    }

                    if (actor.facingLocked) {
                        if (actor.hurt) {
                            if (actor.direction == player.direction) {
                                if (Math.abs(actor.posY - player.posY) > 7) {
                                    if ((actor.posY - player.posY) < 0) {
                                        moveActorDown(actor);
                                    } else {
                                        moveActorUp(actor);
                                    }
                                } else {
                                    moveActorRight(actor);
                                    // Type 2 reacts to closing within 25 by switching to animation
                                    // 3 instead of entering state 8. Once lined up, hurt is
                                    // cleared either way.
                                    if (Math.abs(actor.hitX - player.hitX) < 25) {
                                        if (actor.animationId != 3) {
                                            actor.setAnimation(3);
                                        }

                                        actor.hurt = false;
                                    }
                                    actor.hurt = false;
                                }
                            } else {
                                if ((actor.screenX <= screenWidth)
                                        && actor.screenX >= 0) {
                                    moveActorLeft(actor);
                                } else {
                                    if (actor.animationId != 0) {
                                        actor.setAnimation(0);
                                    }

                                    actor.hurt = false;
                                }
                            }
                        } else if (!actor.active) {
                            // Type 2 freezes its timed states during animations 9 and 4, not 3 and
                            // 4.
                            if (!((actor.animationId == 9)
                                    || (actor.animationId == 4))) {
                                switch (actor.spawnDelay) {
                                    case 0:
                                        if (++actor.maxSpeed > 4) {
                                            setState(actor, 1);
                                        }
                                        break;

                                    case 1:
                                        if (actor.animationId != 0) {
                                            actor.setAnimation(0);
                                        }

                                        if (++actor.maxSpeed > 4) {
                                            setState(actor, 2);
                                        }
                                        break;

                                    case 2:
                                        if (++actor.maxSpeed < 20) {
                                            if (Math.abs(actor.posY
                                                            - player.posY)
                                                    > 7) {
                                                if ((actor.posY - player.posY)
                                                        < 0) {
                                                    moveActorDown(actor);
                                                } else {
                                                    moveActorUp(actor);
                                                }
                                            } else {
                                                moveActorRight(actor);
                                                if (Math.abs(actor.hitX
                                                                - player.hitX)
                                                        < 25) {
                                                    setState(actor, 8);
                                                }
                                            }
                                        } else {
                                            setState(actor, 3);
                                        }
                                        break;

                                    case 3:
                                        // State 3 always ends in setState below, so it lasts one
                                        // tick and this counter test always passes.
                                        if (++actor.maxSpeed < 20) {
                                            if ((actor.posY - player.posY)
                                                    < 0) {
                                                moveActorDown(actor);
                                            } else {
                                                moveActorUp(actor);
                                            }
                                        }

                                        moveActorRight(actor);

                                        if ((Math.abs(actor.hitX - player.hitX)
                                                < 25)
                                                && (Math.abs(actor.posY
                                                                - player.posY)
                                                < 7)) {
                                            setState(actor, 8);
                                        } else {
                                            setState(actor, 2);
                                        }
                                        break;

                                    case 4:
                                        if (++actor.maxSpeed < 10) {
                                            moveActorLeft(actor);
                                        } else {
                                            setState(actor, 3);
                                        }
                                        break;

                                    case 5:
                                        if (++actor.maxSpeed > 4) {
                                            setState(actor, 3);
                                        }
                                        break;

                                    case 8:
                                        if (actor.animationId != 2) {
                                            actor.setAnimation(2);
                                        }

                                        // Type 2 holds its attack animation for five ticks instead
                                        // of three.
                                        if (++actor.maxSpeed > 4) {
                                            if (!player.active) {
                                                setState(actor, 5);
                                            } else {
                                                setState(actor, 4);
                                            }
                                        }
                                        break;
                                }
                            }
                        }
                    } else {
                        if (actor.hurt) {
                            if (actor.direction == player.direction) {
                                if (Math.abs(actor.posY - player.posY) > 7) {
                                    if ((actor.posY - player.posY) < 0) {
                                        moveActorDown(actor);
                                    } else {
                                        moveActorUp(actor);
                                    }
                                } else {
                                    moveActorRight(actor);
                                    if (Math.abs(actor.hitX - player.hitX) < 25) {
                                        if (actor.animationId != 3) {
                                            actor.setAnimation(3);
                                        }

                                        actor.hurt = false;
                                    }
                                    actor.hurt = false;
                                }
                            } else {
                                if ((actor.screenX <= screenWidth)
                                        && actor.screenX >= 0) {
                                    moveActorLeft(actor);
                                } else {
                                    if (actor.animationId != 0) {
                                        actor.setAnimation(0);
                                    }

                                    actor.hurt = false;
                                }
                            }
                        } else {
                            // Without the token, type 2 freezes during animations 9 and 4 and
                            // otherwise cycles as in the other types.
                            if (!actor.active && actor.animationId != 9
                                    && actor.animationId != 4) {
                                switch (actor.spawnDelay) {
                                    case 0:
                                        if (++actor.maxSpeed > 4) {
                                            setState(actor, 1);
                                        }
                                        break;

                                    case 1:
                                        if (actor.animationId != 0) {
                                            actor.setAnimation(0);
                                        }

                                        if (++actor.maxSpeed > 4) {
                                            setState(actor, 2);
                                        }
                                        break;

                                    case 2:
                                        if (++actor.maxSpeed < 30) {
                                            if (Math.abs(actor.posY - player.posY) > 7) {
                                                if ((actor.posY - player.posY) < 0) {
                                                    moveActorDown(actor);
                                                } else {
                                                    moveActorUp(actor);
                                                }
                                            } else {
                                                moveActorLeft(actor);
                                            }
                                        } else {
                                            setState(actor, 3);
                                        }
                                        break;

                                    case 3:
                                        if (++actor.maxSpeed < 20) {
                                            if ((actor.posY - player.posY) < 0) {
                                                moveActorDown(actor);
                                            } else {
                                                moveActorUp(actor);
                                            }

                                            moveActorRight(actor);
                                        } else {
                                            setState(actor, 1);
                                        }
                                        break;

                                    // Unlike types 1, 3, 7 and 8 without the token, type 2 here
                                    // retreats for nine ticks before switching to state 3.
                                    case 4:
                                        if (++actor.maxSpeed < 10) {
                                            moveActorLeft(actor);
                                        } else {
                                            setState(actor, 3);
                                        }
                                        break;

                                    case 5:
                                        if (++actor.maxSpeed > 4) {
                                            setState(actor, 2);
                                        }
                                        break;

                                    case 8:
                                        if (actor.animationId != 2) {
                                            actor.setAnimation(2);
                                        }

                                        if (++actor.maxSpeed > 4) {
                                            if (!player.active) {
                                                setState(actor, 5);
                                            } else {
                                                setState(actor, 2);
                                            }
                                        }
                                        break;
                                }
                            }

                            if ((Math.abs(actor.hitX - player.hitX) < 25)
                                    && (Math.abs(actor.posY - player.posY)
                                    < 7)) {
                                setState(actor, 8);
                            }
                        }
                    }
                    break;

                // runAi never sets hurt for types 7 and 8; their hurt branches only clear it.
                case 7:
                case 8:
                    if (actor.animationId >= 3) {
                        break;
                    }

                    // Types 7 and 8 take part in the token, but every scan ignores type 7 holders.
                    // A type 7 actor holding the token therefore never blocks anyone else.
                    actor.facingLocked = true;
                    for (int i = 1; i < actorCount; ++i) {
                        if (actors[i].visible
                                && (actors[i].index != actor.index)
                                && (actors[i].type != 7)
                                && actors[i].facingLocked) {
                            actor.facingLocked = false;
                            break;
                        }
                    }

                    if (actor.facingLocked) {
                        if (actor.hurt) {
                            if (actor.direction == player.direction) {
                                if (Math.abs(actor.posY - player.posY) > 7) {
                                    if ((actor.posY - player.posY) < 0) {
                                        moveActorDown(actor);
                                    } else {
                                        moveActorUp(actor);
                                    }
                                } else {
                                    moveActorRight(actor);
                                    if (Math.abs(actor.hitX - player.hitX) < 30) {
                                        setState(actor, 8);
                                    }
                                    actor.hurt = false;
                                }
                            } else {
                                if ((actor.screenX <= screenWidth)
                                        && actor.screenX >= 0) {
                                    moveActorLeft(actor);
                                } else {
                                    if (actor.animationId != 0) {
                                        actor.setAnimation(0);
                                    }

                                    actor.hurt = false;
                                }
                            }
                        } else if (!actor.active) {
                            if (!((actor.animationId == 3)
                                    || (actor.animationId == 4))) {
                                switch (actor.spawnDelay) {
                                    case 0:
                                        if (++actor.maxSpeed > 5) {
                                            setState(actor, 1);
                                        }
                                        break;

                                    case 1:
                                        if (actor.animationId != 0) {
                                            actor.setAnimation(0);
                                        }

                                        if (++actor.maxSpeed > 4) {
                                            setState(actor, 2);
                                        }
                                        break;

                                    case 2:
                                        if ((++actor.maxSpeed) < 20) {
                                            if (Math.abs(actor.posY
                                                            - player.posY)
                                                    > 7) {
                                                if ((actor.posY - player.posY)
                                                        < 0) {
                                                    moveActorDown(actor);
                                                } else {
                                                    moveActorUp(actor);
                                                }
                                            } else {
                                                moveActorRight(actor);
                                                // Types 7 and 8 attack from as far as 125
                                                // horizontally in this state, against 35 for types 1
                                                // and 3 and 25 for type 2.
                                                if (Math.abs(actor.hitX
                                                                - player.hitX)
                                                        < 125) {
                                                    setState(actor, 8);
                                                }
                                            }
                                        } else {
                                            setState(actor, 3);
                                        }
                                        break;

                                    case 3:
                                        // State 3 always ends in setState below, so it lasts one
                                        // tick and this counter test always passes.
                                        if (++actor.maxSpeed < 20) {
                                            if ((actor.posY - player.posY)
                                                    < 0) {
                                                moveActorDown(actor);
                                            } else {
                                                moveActorUp(actor);
                                            }
                                        }

                                        moveActorRight(actor);

                                        if ((Math.abs(actor.hitX - player.hitX)
                                                < 40)
                                                && (Math.abs(actor.posY
                                                                - player.posY)
                                                < 7)) {
                                            setState(actor, 8);
                                        } else {
                                            setState(actor, 2);
                                        }
                                        break;

                                    case 4:
                                        if (++actor.maxSpeed < 10) {
                                            moveActorLeft(actor);
                                        } else {
                                            setState(actor, 3);
                                        }
                                        break;

                                    case 5:
                                        if (++actor.maxSpeed > 4) {
                                            setState(actor, 3);
                                        }
                                        break;

                                    case 8:
                                        if (actor.animationId != 2) {
                                            actor.setAnimation(2);
                                        }

                                        if (++actor.maxSpeed > 2) {
                                            if (!player.active) {
                                                setState(actor, 5);
                                            } else {
                                                setState(actor, 4);
                                            }
                                        }
                                        break;
                                }
                            }
                        }
                    } else {
                        if (actor.hurt) {
                            if (actor.direction == player.direction) {
                                if (Math.abs(actor.posY - player.posY) > 7) {
                                    if ((actor.posY - player.posY) < 0) {
                                        moveActorDown(actor);
                                    } else {
                                        moveActorUp(actor);
                                    }
                                } else {
                                    moveActorRight(actor);
                                    if (Math.abs(actor.hitX - player.hitX) < 30) {
                                        setState(actor, 8);
                                        actor.hurt = false;
                                    }
                                }
                            } else {
                                if ((actor.screenX <= screenWidth)
                                        && actor.screenX >= 0) {
                                    moveActorLeft(actor);
                                } else {
                                    if (actor.animationId != 0) {
                                        actor.setAnimation(0);
                                    }

                                    actor.hurt = false;
                                }
                            }
                        } else {
                            if (!actor.active && actor.animationId != 4) {
                                switch (actor.spawnDelay) {
                                    case 0:
                                        if (++actor.maxSpeed > 4) {
                                            setState(actor, 1);
                                        }
                                        break;

                                    case 1:
                                        if (actor.animationId != 0) {
                                            actor.setAnimation(0);
                                        }

                                        if (++actor.maxSpeed > 4) {
                                            setState(actor, 2);
                                        }
                                        break;

                                    case 2:
                                        if (++actor.maxSpeed < 30) {
                                            if (Math.abs(actor.posY - player.posY) > 7) {
                                                if ((actor.posY - player.posY) < 0) {
                                                    moveActorDown(actor);
                                                } else {
                                                    moveActorUp(actor);
                                                }
                                            } else {
                                                moveActorLeft(actor);
                                            }
                                        } else {
                                            setState(actor, 3);
                                        }
                                        break;

                                    case 3:
                                        if (++actor.maxSpeed < 20) {
                                            if ((actor.posY - player.posY) < 0) {
                                                moveActorDown(actor);
                                            } else {
                                                moveActorUp(actor);
                                            }

                                            moveActorRight(actor);
                                        } else {
                                            setState(actor, 1);
                                        }
                                        break;

                                    case 4:
                                        if (++actor.maxSpeed < 10) {
                                            moveActorLeft(actor);
                                        }
                                        // setState runs whether or not the actor moved, so state 4
                                        // lasts a single tick and hands over to state 3.
                                        setState(actor, 3);
                                        break;

                                    case 5:
                                        if (++actor.maxSpeed > 4) {
                                            setState(actor, 2);
                                        }
                                        break;

                                    case 8:
                                        if (actor.animationId != 2) {
                                            actor.setAnimation(2);
                                        }

                                        if (++actor.maxSpeed > 2) {
                                            if (!player.active) {
                                                setState(actor, 5);
                                            } else {
                                                setState(actor, 2);
                                            }
                                        }
                                        break;
                                }
                            }

                            if ((Math.abs(actor.hitX - player.hitX) < 25)
                                    && (Math.abs(actor.posY - player.posY) < 7)) {
                                setState(actor, 8);
                            }
                        }
                    }
                    break;

                // Type 9 never scans other actors or moves. In state 0 it waits until
                // nextRandom(10) returns below 3, plays animation 1 until its frame ends, then
                // holds animation 2 for eleven ticks before returning to idle.
                case 9:
                    switch (actor.spawnDelay) {
                        case 0:
                            if (nextRandom(10) < 3) {
                                setState(actor, 1);
                                actor.setAnimation(1);
                            }
                            break;

                        case 1:
                            if (actor.frameEnded) {
                                setState(actor, 2);
                                actor.setAnimation(2);
                            }
                            break;

                        case 2:
                            if (++actor.maxSpeed > 10) {
                                setState(actor, 0);
                                actor.setAnimation(0);
                            }
                            break;
                    }
                    break;
            }
        }
    }

    // Switches the actor's AI state and restarts its state timer.
    private void setState(Actor actor, int state) {
        // Every timed state counts from zero on entry because maxSpeed is reset here. For example,
        // ++maxSpeed > 4 first passes on the fifth tick, and ++maxSpeed < 20 allows nineteen ticks
        // before the state changes on the twentieth.
        actor.spawnDelay = state;
        actor.maxSpeed = 0;
    }


}
