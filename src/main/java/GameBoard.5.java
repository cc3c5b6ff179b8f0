import java.util.Vector;

/**
 * Camera positions are in pixels and map tiles are 20x20 pixels; the map is mapWidth by mapHeight
 * tiles.
 */
public class GameBoard implements Constants, PSText {

	private Vector collectedItems;
	public static Snake snake;	
	public static short camX = 0;
	public static short camY = 0;
	public static short camOffsetX = 0;
	public static short camOffsetY = 0;
	public static short camBorderOffsetX = 0;
	public static short camBorderOffsetY = 0;
	public static short displayStartX = 0;
	public static short displayStartY = 0;
	private static short displayWidth = 240;
	private static short displayHeight = 320;
	/**
	 * Evaluated once at class load with displayWidth 240, giving 240 / 20 + 2 = 14 tiles;
	 * BUFFER_TILE_HEIGHT is 320 / 20 + 2 = 18.
	 */
	public static final int BUFFER_TILE_WIDTH = displayWidth / 20 + 2;
	public static final int BUFFER_TILE_HEIGHT = displayHeight / 20 + 2;
	private short bufferOriginX;
	private short bufferOriginY;
	private short[][] camPath;
	private int travelIndex;
	public static boolean camIsTraveling = false;	
	private boolean hasPendingAction;
	private int gameState;
	private int animationFrame;
	private boolean forceRetarget;
	private static int animationTick = 0;
	public static int currentLevel = 0;	
	public static int mapWidth = 0;
	public static int mapHeight = 0;
	public static byte[][] tileLayer1 = null;
	public static byte[][] tileLayer2 = null;
	public static byte[][] tileLayerZ = null;
	private static boolean hidingActive = false;		
	public static int[][] scriptArray;	
	int alertCounter;	
	public static GameAI[] AiArray;
	public static GameBoardObject[] objectArray;
	private int activeAiIndex;
	private int hudX;
	private int hudY;
	private int cardIndex;
	private int maxCol;
	private int kills;
	private int damageTaken;
	private int coinsCollected;
	private int bonusCount;	
	public static int offsetX = 0;
	public static int offsetY = 0;
	private int lastTileX;
	private int lastTileY;
	private int actionTimer;
	private Vector actionQueue;
	private int defaultDepth;
	private boolean isExitHandled;
	private boolean isEnterHandled;
	private int subState;
	private int currentState;
	private int aiTurnDelay;
	private Vector activeActors;
	private GameBoardHud hud;
	private int loadProgress;
	private int menuTimer;
	private int frameDelay;
	private int lastPlayerX;
	private int lastPlayerY;
	private boolean boardHidden;
	private boolean hasAttackResolved;
	private int lastActorIndex;
	private boolean isAiTurn;
	private boolean helpShown;
	
	/**
	 * The HUD is left untouched while the board is hidden.
	 */
	public void updateGameHud() {
		if(!boardHidden) {
			hud.updateSnakeStatus(snake);
			hud.updateAIStatus(AiArray);
			hud.updateCheckGameState(currentState, subState);
		}
	}
	
	/**
	 * isExitHandled stays true while the event runs, and is cleared on every exit except case 13
	 * while the camera is still travelling.
	 */
	private void handleEvent(int eventId) {

		isExitHandled = true;
		
		switch(eventId) {
		case 4 :
			if(!isAiTurn) {
				PSCanvas.soundManager.play(1, 5, 0);
			}
			isAiTurn = true;
			break;
		case 5 :
			travelCameraTo(snake.posX, snake.posY, 20);
			snake.initTurn();
			break;
		case 7 :
			hud.prepareFadeInCardAnimation();
			hud.prepareCardData(snake.deck.getSelectedCard());
			// Dropping the old path and setting forceRetarget makes travelCameraTo rebuild the
			// path even if the destination is unchanged.
			camPath = null;
			camIsTraveling = false;
			// This lets the camera move up to 200 pixels past each map edge while the card is
			// shown; finishAction case 7 resets it to 0.
			camBorderOffsetX = 200;
			camBorderOffsetY = 200;
			forceRetarget = true;
			travelCameraTo(snake.posX, snake.posY, 20);
			break;
		case 8 :
			hud.prepareFadeOutCardAnimation();
			// No break here, so case 8 also runs case 9's steps. Case 10 likewise falls into case
			// 24.
			isExitHandled = false;
		case 9 :
			hud.displayEquipOn();
			hud.prepareFadeOutCardAnimation();
			break;
	    case 10 :
	    	hud.prepareFadeOutCardAnimation();
	    	isExitHandled = false;
	    case 24 :
	    	hud.prepareFadeOutCardAnimation();
	    	break;
	    case 11:
			hud.prepareFadeOutCardAnimation();
			int[] tempTargetArray = new int[AiArray.length];
			int targetArrayLength = 0;
			
			snake.isTargetingObject = false;
			
			// Collects the indices of targetable AIs in order. If there are none, targetList keeps
			// its previous value and object targeting is used.
			for(int i = 0; i < AiArray.length; i++) {
				if(AiArray[i].isTargetable) {
					tempTargetArray[targetArrayLength] = i;
					targetArrayLength++;
				}				
			}
			
			if(targetArrayLength > 0) {
				snake.targetList = new int[targetArrayLength];
				for(int i = 0; i < targetArrayLength; i++) {
					snake.targetList[i] = tempTargetArray[i];
				}						
			} else {
				snake.isTargetingObject = true;
			}
			
			int tempTargetObjectListLength  = 0;
			int[] tempTargetObjectArray = new int[objectArray.length];
			for(int i = 0; i < objectArray.length; i++) {
				
				if(objectArray[i] != null) {					
					if(objectArray[i].isTargetable) {
						tempTargetObjectArray[tempTargetObjectListLength] = i;
						tempTargetObjectListLength ++;
					}
				}
			}
			
			// targetObjectList is only replaced when at least one object is targetable.
			if(tempTargetObjectListLength > 0) {
				snake.targetObjectList = new int[tempTargetObjectListLength];
				for(int i = 0; i < tempTargetObjectListLength ; i++) {
					snake.targetObjectList[i] = tempTargetObjectArray[i];
				} 
			}
									
			snake.currentTarget = 0;
			snake.hasFinishedAttack = false;
			snake.setAttack();
			
			travelCameraTo(snake.posX, snake.posY, 20);
			actionTimer = 0;
			break;
	    case 12:
			hasAttackResolved = false;
			break;
		case 13:
			
			if(currentState == 7) {
				hud.prepareFadeOutCardAnimation();
			}
			
			if(currentState != 14  && currentState != 22 && currentState != 1) {				
				if(CardSet.CARD_LIST[snake.deck.getSelectedCard()].getCardSubType() == 0) {					
					snake.setMove(CardSet.CARD_LIST[snake.deck.getSelectedCard()].getAttackRange());				
				} else {					
					snake.setMove(3);
				}
			}
		
			checkSnakeSeeingAI(10);
			refreshView();
			actionTimer = 0;
			if(camIsTraveling) {
				updateCameraTravel();
			} else {
				isExitHandled = false;
			}
			// Returns early, leaving isExitHandled true while the camera path is still being
			// played.
			return;
		case 15:
			PSCanvas.soundManager.stop(1);
			if(currentState != 22 && currentState != 17) {
				hud.prepareFadeOutCardAnimation();
			}
			forceRetarget = true;
			travelCameraTo(snake.posX, snake.posY, 20);
			hud.initIngameMenu();
			break;
		case 17:
			hud.loadHelpText(539);
			break;
		case 18:
			if(alertCounter == 0 && !helpShown) {
				applyLevelUnlocks();
			}
			isExitHandled = false;
			return;
		case 20:						
			// The head of activeActors must be a GameAI here, or the cast fails.
			activeAiIndex = ((GameAI)activeActors.firstElement()).AiID;
			if(AiArray[activeAiIndex].actionNumberLeft <= 0) {
				AiArray[activeAiIndex].initTurn();
			}
			travelCameraTo(AiArray[activeAiIndex].posX, AiArray[activeAiIndex].posY, 20 * PSCanvas.gameSpeed);
			break;
		case 22:
			
			if(currentState != 13 && currentState != 14 && currentState != 15) {
				hud.prepareFadeOutCardAnimation();
			}
			checkSnakeSeeingAI(10);
			camOffsetX = 0;
			camOffsetY = 0;
			forceRetarget = true;
			travelCameraTo(snake.posX, snake.posY, 20);
			actionTimer = 0;
			break;
		case 26:
			menuTimer = 80;
			break;
		}		
		isExitHandled = false;
	}
	
	/**
	 * The event's closing step, paired with handleEvent. It always ends by updating the snake and
	 * clearing keys, so input pressed during the action is not carried over.
	 */
	private void finishAction(int eventId) {
		
		isEnterHandled = true;
		
		switch(eventId) {
		case 1:
			hud.unloadDialogText();
			isEnterHandled = false;
			break;
		case 3:
			if(boardHidden) {
				loadLevel(levelFileNames[currentLevel]);
				initLevel(0);
				boardHidden = false;
			}
			isEnterHandled = false;	
			break;
		case 4:
			isEnterHandled = false;
			break;
		case 7:
			camBorderOffsetX = 0;
			camBorderOffsetY = 0;
			isEnterHandled = false;
			break;
		case 11:
			centerCameraOn(snake.posX, snake.posY);
			snake.setDirection(snake.facingDirection);
			actionTimer = 0;
			snake.targetList = null;
			snake.targetObjectList = null;
			isEnterHandled = false;	
			break;
		case 15:
			if(aiTurnDelay != 25 && currentState != 25 && currentState != 17 && aiTurnDelay != 17) {				
				int levelMusic = LEVELS_MUSIC[currentLevel]; 
				PSCanvas.soundManager.play(1, levelMusic, -1);
			}			
			hud.clearIngameMenu();
			if(aiTurnDelay == 23) {
				if(lastActorIndex != -1) {
					// lastActorIndex is used as a card index into CardSet.CARD_LIST.
					int lastCard = lastActorIndex;
					
					if(CardSet.CARD_LIST[lastCard].getCardSubType() == 10) {
						lastActorIndex = -1;
					}					
					aiTurnDelay = 5;
				} else {
					// The snake is taken out and re-queued by its cost. An empty queue is filled
					// directly because insertIntoTurnQueue reads the first element.
					activeActors.removeElement(snake);
					if(activeActors.isEmpty()) {
						activeActors.addElement(snake);
					} else {
						insertIntoTurnQueue(snake);
					}
				}
			}			
			isEnterHandled = false;	
			break;
		case 17:
			hud.unloadHelpText();
			isEnterHandled = false;	
			break;
		case 20:
			if(aiTurnDelay == 23 && AiArray[activeAiIndex].isAlive) {
				// Moves the AI that just acted from the head of the queue to the place its cost
				// now gives it.
				GameAI nextAi = (GameAI) activeActors.firstElement();
				activeActors.removeElementAt(0);
				insertIntoTurnQueue(nextAi);
			}
			isEnterHandled = false;
			break;
		case 25:
			isEnterHandled = false;	
			break;
		case 27:
			hud.unloadDialogText();
			isEnterHandled = false;
			break;
		case 28:
			snake.hitByTrain = false;			
			for(int i = 0; i < AiArray.length; i++) {
				AiArray[i].hitByTrain = false;
			}
			lastPlayerX = 140;
			lastPlayerY = 0;
        	frameDelay = 30;
			isEnterHandled = false;	
			break;
		default:
			isEnterHandled = false;	
			break;			
		}
		snake.update(0);
		PSCanvas.keyClear();		
	}
	
	// Inserts the actor into the turn queue ordered by its current cost and renumbers the turns before it
	private void insertIntoTurnQueue(GameBoardElement actor) {
		// Precondition: activeActors is not empty, since firstElement throws on an empty Vector.
		// An equal cost goes after existing entries. Only entries before the insertion point are
		// renumbered. Example: with costs [3,5,5] and an actor of cost 4, the actor goes to index
		// 1 with turn 2, and the first entry gets turn 1.
		int snakeInitiativeCost = actor.currentCost;
		GameBoardElement firstElement = (GameBoardElement) activeActors.firstElement();
		activeActors.trimToSize();
		if (snakeInitiativeCost < firstElement.currentCost) {
			activeActors.insertElementAt(actor, 0);
			actor.initiativeTurnNumber = 1;
		} else {
			int i;
			for (i = 0; i < activeActors.size(); i++) {
				GameBoardElement currentElement = (GameBoardElement) activeActors.elementAt(i);
				if (snakeInitiativeCost < currentElement.currentCost) {					
					activeActors.insertElementAt(actor, i);
					actor.initiativeTurnNumber = i + 1;
					break;
				} else {
					currentElement.initiativeTurnNumber = i + 1;
				}
			}
			
			if(i == activeActors.size()) {
				activeActors.addElement(actor);
				actor.initiativeTurnNumber = i + 1;
			}
		}	
	}
	
	/**
	 * Clamps camX to [-camBorderOffsetX, mapWidth*20 - displayWidth + camBorderOffsetX]; the
	 * overshoot is kept in camOffsetX and used up first when moving back. Example: with no border
	 * and mapWidth 20, camX is at most 400-240 = 160. A move from 150 by +30 leaves camX 160 and
	 * camOffsetX 20.
	 */
	private void moveCamera(int horiz, int vert) {
		
		int distX;
		if(horiz > 0) {
			if(camOffsetX < -camBorderOffsetX) {
				camOffsetX += horiz;
				if(camOffsetX > 0) {
					camX += camOffsetX;
					camOffsetX = 0;
				}
			} else {
				camX += horiz;
				distX = camX - (mapWidth * 20 - displayWidth + camBorderOffsetX);
				if(distX > 0) {
					camOffsetX += distX;
					camX -= distX;
				}
			}
		} else if (horiz < 0) {
			if(camOffsetX > camBorderOffsetX) {
				camOffsetX += horiz;
				if(camOffsetX < 0) {
					camX += camOffsetX;
					camOffsetX = 0;
				}
			} else {
				camX += horiz;
				if(camX < -camBorderOffsetX) {
					camOffsetX += camX;
					camX = (short)-camBorderOffsetX;
				}
			}
		}
		
		int distY;
		if(vert > 0) {
			if(camOffsetY < -camBorderOffsetY) {
				camOffsetY += vert;
				if(camOffsetY > 0) {
					camY += camOffsetY;
					camOffsetY = 0;
				}
			} else {
				camY += vert;
				distY = camY - (mapHeight * 20 - displayHeight + camBorderOffsetY);
				if(distY > 0) {
					camOffsetY += distY;
					camY -= distY;
				}
			}
		} else if (vert < 0) {
			if(camOffsetY > camBorderOffsetY) {
				camOffsetY += vert;
				if(camOffsetY < 0) {
					camY += camOffsetY;
					camOffsetY = 0;
				}
			} else {
				camY += vert;
				if(camY < -camBorderOffsetY) {
					camOffsetY += camY;
					camY = (short)-camBorderOffsetY;
				}
			}
		}

		refreshView();
	}
	
	private void centerCameraOn(int destX, int destY) {
		camOffsetX = 0;
		camOffsetY = 0;
		// Moves by the difference from the current position. The +20 matches the -20 in
		// travelCameraTo's start point. Example: destX 200 with camX 0 moves by 200-120+20 = 100.
		moveCamera((destX - camX - (displayWidth >> 1)) + 20, destY - camY - (displayHeight >> 1));	
	}

	private void centerCameraInDirection(int srcX, int srcY, int dir) {
		camOffsetX = 0;
		camOffsetY = 0;
		switch(dir) {
		case 8 :
			centerCameraOn(srcX + 40 , srcY);					
			break;		
		case 2 :
			centerCameraOn(srcX - 40 , srcY);
			break;		
		case 1 :
			centerCameraOn(srcX, srcY - 60);
			break;		
		case 4 :
			centerCameraOn(srcX, srcY + 60);
			break;		
		}		
	}
	
	private void travelCameraInDirection(int srcX, int srcY, int dir, int speed) {
		camOffsetX = 0;
		camOffsetY = 0;
		switch(dir) {
		case 8 :
			travelCameraTo(srcX + 40 , srcY, speed);
			break;		
		case 2 :
			travelCameraTo(srcX - 40 , srcY, speed);
			break;		
		case 1 :
			travelCameraTo(srcX, srcY - 60, speed);
			break;		
		case 4 :
			travelCameraTo(srcX, srcY + 60, speed);
			break;		
		}
	}
	
	private void travelCameraTo(int destX, int destY, int speed) {
		// The current focus point, in the same terms centerCameraOn takes.
		int startX = camX + (displayWidth >> 1) - 20;
		int startY = camY + (displayHeight >> 1);
		// Keep the destination inside the map plus its border offsets
		if(camX < -camBorderOffsetX) {
			destX += -camBorderOffsetX + camX;
			if(destX < (displayWidth >> 1) + camBorderOffsetX - 20) {
				destX = (displayWidth >> 1) + camBorderOffsetX - 20;
			}
		}
		
		if(camY < -camBorderOffsetY) {
			destY += -camBorderOffsetY + camY;
			if(destY < (displayHeight >> 1) + camBorderOffsetY) {
				destY = (displayHeight >> 1) + camBorderOffsetY;
			}
		}
		
		if(camX + displayWidth > mapWidth * 20 + camBorderOffsetX) {
			destX -= camX + displayWidth - mapWidth * 20 - camBorderOffsetX;
			if(destX + displayWidth - (displayWidth >> 1) > mapWidth * 20 + camBorderOffsetX - 20) {
				destX = mapWidth * 20 + camBorderOffsetX - (displayWidth >> 1) - 20;
			}
		}
				
		if(camY + displayHeight > mapHeight * 20 + camBorderOffsetY) {
			
			destY -= camY + displayHeight - mapHeight * 20 - camBorderOffsetY;
			if(destY + displayHeight - (displayHeight >> 1)  > mapHeight * 20 + camBorderOffsetY) {
				destY = mapHeight * 20 + camBorderOffsetY - (displayHeight >> 1);
			}
		}
		
		int deltaX = destX - startX;
		int deltaY = destY - startY;

		int absDeltaX = Math.abs(deltaX);
		int absDeltaY = Math.abs(deltaY);
				
		if(absDeltaX == 0 && absDeltaY == 0) {
			refreshView();
			return;
		}
		
		// gameState and animationFrame hold the last destination, so the same target is not
		// re-planned unless forceRetarget is set.
		if(forceRetarget || (destX != gameState || destY != animationFrame)) {

			int stepX = sign(deltaX);
			int stepY = sign(deltaY);
						
			int runningEndY = absDeltaY >> 1;
			int runningEndX = absDeltaX >> 1;
			
			int startX1 = startX;
			int startY1 = startY;
									
			// Walk a line towards the destination, storing one camera point per 'speed' pixels
			if (absDeltaX >= absDeltaY) {
				// Example: absDeltaX 100 and speed 20 give 6 entries. Points are stored when i is
				// 0, 10, ..., 90 at index i/20 (0..4), and the last entry always gets the exact
				// destination.
				camPath = new short[(absDeltaX / speed) + 1][2];			
				for (int i = 0; i < absDeltaX; i++) {
					runningEndX += absDeltaY;
					if (runningEndX >= absDeltaX) {
						runningEndX -= absDeltaX;
						startY1 += stepY;
					}
					startX1 += stepX;				
					if(i % (speed > 1? speed >> 1 : 1) == 0 ) {
						camPath[i / speed][0] = (short) (startX1);
						camPath[i / speed][1] = (short) (startY1);
					}
				}
			} else {
				camPath = new short[(absDeltaY / speed) + 1][2];			
				for (int i = 0; i < absDeltaY; i++) {
					runningEndY += absDeltaX;
					if (runningEndY >= absDeltaY) {
						runningEndY -= absDeltaY;
						startX1 += stepX;
					}
					startY1 += stepY;
					if(i % (speed > 1? speed >> 1 : 1) == 0 ) {
						camPath[i / speed][0] = (short) (startX1);
						camPath[i / speed][1] = (short) (startY1);
					}
				}
			}

			if (camPath != null) {
				travelIndex = 0;
				camPath[camPath.length - 1][0] = (short) destX;
				camPath[camPath.length - 1][1] = (short) destY;
				gameState = destX;
				animationFrame = destY;
				forceRetarget = false;
				camIsTraveling = true;
			}
		}
	}
	
	private void updateCameraTravel() {
		
		if(camIsTraveling) {
			// Only valid while camIsTraveling, since camPath is null otherwise. One path point is
			// applied per call.
			centerCameraOn(camPath[travelIndex][0], camPath[travelIndex][1]);
			travelIndex++;
			if(travelIndex >= camPath.length) {
				travelIndex = 0;
				camIsTraveling = false;
				camPath = null;
				hasPendingAction = false;						
			}
		}
		
	}
	
	private void refreshView() {
		// hudY..maxCol is the visible column range and hudX..cardIndex the row range, with one
		// extra tile of margin. Example: camX 65 gives columns 2 to 16 and offsetX -5.
		if(camX < 20) {
			hudY = 0;
			maxCol = hudY + (displayWidth + camX) / 20 + 1;			
			lastTileX = -camX;
			offsetX = 0;
		} else {
			hudY = (camX / 20) - 1;
			maxCol = hudY + (displayWidth / 20) + 2;
			if(maxCol >= mapWidth) {
				maxCol = mapWidth - 1;
			}			
			lastTileX = displayStartX - 20;
			offsetX = -(camX % 20);
		}
				
		if(camY < 20) {
			hudX = 0;
			cardIndex = hudX + (displayHeight + camY) / 20 + 1;			
			lastTileY = -camY;
			offsetY = 0;
		} else {
			 hudX = (camY / 20) - 1;
			 cardIndex = hudX + (displayHeight / 20) + 2;
			 if(cardIndex >= mapHeight) {
				 cardIndex = mapHeight - 1;
			 }
			 lastTileY = displayStartY - 20;
			 offsetY = -(camY % 20);
		}
		
		snake.updateDisplayPositions();
		
		for(int i = 0; i < AiArray.length; i++) {
			AiArray[i].updateDisplayPositions();
		}		
		
		updateTileBuffer();
		
		// Visible area in pixels, one pixel wider on each side
		kills = hudX * 20 - 1;
		damageTaken = cardIndex * 20 + 1;
		coinsCollected = hudY * 20 - 1;
		bonusCount = maxCol * 20 + 1;
		
		updateDisplayQueue();
	}
	
	public void updateDisplayQueue() {
		
		// Rebuilt from scratch on every call; elements are only added while inside the visible
		// pixel bounds.
		actionQueue.removeAllElements();
		defaultDepth = 10000;
		
		if(snake.posX >= coinsCollected && snake.posX <= bonusCount && snake.posY >= kills && snake.posY <= damageTaken) {
			insertByDepth(snake);
			int startY = snake.posY / 20;
			int startX = snake.posX / 20;
			
			for(int y = startY - 2; y < startY + 2; y++) {
				for(int x = startX - 1; x < startX + 3; x++) {
					// Row 0 and column 0 are never added.
					if(y > 0 && y < mapHeight && x > 0 && x < mapWidth) {
						if(tileLayer1[y][x] != -1) {
							// Depth is the bottom of the tile plus the low four bits of
							// tileLayerZ, in rows. Example: row 5 with a low nibble of 3 gives
							// (5+3+1)*20 = 180. tileLayer2 uses depth 10000 so it draws above.
							insertByDepth(new GameBoardElement(x * 20, y * 20, (y + (tileLayerZ[y][x] & 0x0F) + 1) * 20, tileLayer1[y][x]));
						
						}
						// While hiding is shown for the move, the snake's upper-layer tiles are
						// left out here and re-added below only over its move cells.
						if(!((currentState == 13 || (currentState == 22 && subState == 13)) && hidingActive)) {
							if(tileLayer2[y][x] != -1) {
								insertByDepth(new GameBoardElement(x * 20, y * 20, 10000, tileLayer2[y][x]));
							}
						}
					}
				}				
			}			
			
			if((currentState == 13 || aiTurnDelay == 13 || (currentState == 22 && subState == 13)) && hidingActive) {
				if(snake.moveArray != null) {
					for(int y = 0; y < snake.moveArray.length; y++) {
						for(int x = 0; x < snake.moveArray[y].length; x++) {
							if(snake.moveArray[y][x][0] > -2) {
								// Each moveArray cell covers 2x2 tiles. The bounds below stop one
								// tile short of the map edge, so the +1 reads stay inside the
								// arrays.
								int realY = (y << 1) + snake.moveRowToBoundRow;
								int realX = (x << 1) + snake.moveColToBoundCol;
								
								if(realY >= bufferOriginY && realY < bufferOriginY + BUFFER_TILE_HEIGHT && realX >= bufferOriginX && realX < bufferOriginX + BUFFER_TILE_WIDTH && realY > 0 && realY < mapHeight - 1 && realX > 0 && realX < mapWidth - 1) {
									if(tileLayer2[realY][realX] != -1) {
										insertByDepth(new GameBoardElement(realX * 20, realY * 20, 10000, tileLayer2[realY][realX]));
									}
									if(tileLayer2[realY + 1][realX] != -1) {
										insertByDepth(new GameBoardElement(realX * 20, (realY + 1) * 20, 10000, tileLayer2[realY + 1][realX]));
									}
									if(tileLayer2[realY][realX + 1] != -1) {
										insertByDepth(new GameBoardElement((realX + 1) * 20, realY * 20, 10000, tileLayer2[realY][realX + 1]));
									}
									if(tileLayer2[realY + 1][realX + 1] != -1) {
										insertByDepth(new GameBoardElement((realX + 1) * 20, (realY + 1) * 20, 10000, tileLayer2[realY + 1][realX + 1]));
									}
								}
							}
						}
					}
				}		
			}
		}
		
		for(int i = 0; i < AiArray.length; i++) {			
			if(AiArray[i].posX >= coinsCollected - AiArray[i].fillDisplayQueueOffsetX1 && AiArray[i].posX <= bonusCount + AiArray[i].fillDisplayQueueOffsetX2 && AiArray[i].posY >= kills - AiArray[i].fillDisplayQueueOffsetY1 && AiArray[i].posY <= damageTaken + AiArray[i].fillDisplayQueueOffsetY2) {
				insertByDepth(AiArray[i]);
				refillDisplayQueue(AiArray[i]);
			}			
		}
		
		// Starts at 1, so objectArray[0] is never drawn.
		for(int i = 1; i < objectArray.length; i++) {			
			if(objectArray[i] != null) {
				if(objectArray[i].posX >= coinsCollected - objectArray[i].fillDisplayQueueOffsetX1 && objectArray[i].posX <= bonusCount + objectArray[i].fillDisplayQueueOffsetX2 && objectArray[i].posY >= kills - objectArray[i].fillDisplayQueueOffsetY1 && objectArray[i].posY <= damageTaken + objectArray[i].fillDisplayQueueOffsetY2) {
					// Objects with imageId 91 are shown only while scriptArray[0][0] is 0 or 1.
					if(objectArray[i].imageId == 91) {
						if(scriptArray[0][0] == 0 || scriptArray[0][0] == 1) {
							insertByDepth(objectArray[i]);
							refillDisplayQueue(objectArray[i]);
						}					
					} else {
						insertByDepth(objectArray[i]);
						refillDisplayQueue(objectArray[i]);
					}
				}	
			}
		}		
	}
	
	public void refillDisplayQueue(GameBoardElement el) {
		int startY = el.posY / 20;
		int startX = el.posX / 20;
		
		// Uses a 5x5 tile window around the element, where the snake's window is 4x4.
		for(int y = startY - 2; y < startY + 3; y++) {
			for(int x = startX - 1; x < startX + 4; x++) {
				if(y > 0 && y < mapHeight && x > 0 && x < mapWidth) {
					if(tileLayer1[y][x] != -1) {
						insertByDepth(new GameBoardElement(x * 20, y * 20, (y + (tileLayerZ[y][x] & 0x0F) + 1) * 20, tileLayer1[y][x]));
					}
					if(tileLayer2[y][x] != -1) {
						insertByDepth(new GameBoardElement(x * 20, y * 20, 10000, tileLayer2[y][x]));
					}
				}
			}				
		}
	}
	
	public static void drawTile(PSGraphics g, int tileValue, int positionX, int positionY) {

		int yOffset, srcId;
		
		// Tile values are split across five source images per level. Example: 25 selects image 1
		// at index 5, which gives yOffset 100. Negative values and values of 122 or more are not
		// drawn.
		if(tileValue >= 0 && tileValue < 20) {
			srcId = LEVELS_IMAGES[currentLevel][0];
		} else if(tileValue >= 20 && tileValue < 50) {
			tileValue -= 20;
			srcId = LEVELS_IMAGES[currentLevel][1];
			
			if(currentLevel == 13) {
				// On level 13 these tiles scroll down with animationTick, wrapping within
				// displayHeight + 20 pixels.
				positionY = ((positionY + animationTick) % (displayHeight + 20)) - 20;
			}
			
		} else if(tileValue >= 50 && tileValue < 87) {
			tileValue -= 50;
			srcId = LEVELS_IMAGES[currentLevel][2];
		} else if(tileValue >= 87 && tileValue < 112) {
			tileValue -= 87;
			srcId = LEVELS_IMAGES[currentLevel][3];
		} else if(tileValue >= 112 && tileValue < 122) {
			tileValue -= 112;
			srcId = LEVELS_IMAGES[currentLevel][4];
		} else {
			return;
		}

		// Tiles are stacked vertically in the source image
		yOffset = tileValue * 20;
		g.setClip(positionX, positionY, 20, 20);
		g.drawImage(PSCanvas.imageArray[srcId], positionX, positionY - yOffset);
	}
	
}
