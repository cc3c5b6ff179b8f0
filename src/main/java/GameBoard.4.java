import java.util.Enumeration;
import java.util.Vector;
import javax.microedition.midlet.MIDlet;

/**
 * The turn-based board. It runs a per-frame state machine over the snake, the AIs, board objects
 * and level scripts.
 */
public class GameBoard implements Constants, PSText {
	/**
	 * Level grid variables
	 */
	private final byte[][][] tileLayers;
	private final byte[][] spawnData;
	private final int[][][] objectSpawnData;
	private Vector collectedItems;
	private String itemMessage;
	private final int[][][] guardRoutes;
	private final int[][][] cameraRoutes;
	public static Snake snake;

	/**
	 * Camera offset variables
	 * Camera movement variables
	 * Camera state flag
	 */
	public static short camOffsetX = 0;
	public static short camOffsetY = 0;
	private short camSpeedX;
	private short camSpeedY;
	private short[][] camPath;
	public static boolean camIsTraveling = false;
	// Pending action flag
	private boolean hasPendingAction;
	private boolean forceRetarget;
	// Current Level Index
	public static int currentLevel = 0;
	//Current Level Height
	public static int mapHeight = 0;
	// Per-tile flag layer
	public static byte[][] tileLayerZ = null;
	// Active scripting command buffer
	public static int[][] scriptArray;
	// Current script line pointer
	private int scriptIndex;
	// Script running state flag
	public static boolean isScriptActive = false;
	// Script waiting state flag
	private boolean isScriptWaiting;
	int alertCounter;
	// Array of enemies
	public static GameAI[] AiArray;
	// Array of board objects
	public static GameBoardObject[] objectArray;
	// Control index
	private int activeAiIndex;
	private int frameCounter;
	private int actionTimer;
	// Flags for sub-transition
	private boolean isExitHandled;
	private boolean isEnterHandled;
	// Inter-state state logic vars
	private int subState;
	private int currentState;
	/**
	 * Requested next state. It becomes currentState once the transition in updateGameLogic
	 * commits.
	 */
	private int aiTurnDelay;
	private int aiCount;

	public boolean missionStarted;
	private Vector activeActors; // turn order queue
	private GameBoardHud hud;

	private boolean isDrawSixPending;
	/**
	 * Index of the card chosen in the card menu.
	 */
	private int alertDecayTimer;
	public static int alertPercent = 0;
	private static int alertCooldown = 0;
	private int loadProgress;
	
	private int menuTimer;
	private String currentMessage;
	/**
	 * Level 12 train countdown, reduced by elapsed cost in state 23.
	 */
	private int frameDelay;
	/**
	 * The origin of the train sweep in state 28.
	 */
	private int lastPlayerX;
	private int lastPlayerY;
	private boolean boardHidden;
	/**
	 * Row and column pairs filled by computeVisionGrid. -1 marks an unused entry.
	 */
	private int[] cardValues;
	/**
	 * Even index of the selected row in cardValues.
	 */
	private int currentCard;
	private boolean hasAttackResolved;
	/**
	 * Selects the projectile arc and path flag in state 12.
	 */
	private boolean canUndo;
	private int lastActorIndex;
	private int damageDealt;
	private int maxCharge;

	private boolean helpShown;

	/**
	 * Runs one frame of board logic. keyState is a bit mask of pressed keys. The order is: script
	 * check, loading gate, explosions, pending camera action, state transition, state handler and
	 * camera travel.
	 */
	public void updateGameLogic(int keyState) {

		// frameCounter stays between 0 and 1000.
		frameCounter++;
		if (frameCounter > 1000) {
			frameCounter = 0;
		}

		if (isScriptActive) {
			checkScriptTrigger();
		}

		// Skipping sets loadProgress to 0, and the decrement below takes it to -1, so this gate
		// stays closed afterwards.
		if (loadProgress > 0) {
			if ((keyState & 0x100) != 0) {
				currentState = aiCount;
				loadProgress = 0;
			}
			loadProgress--;
			return;
		}

		// An exploding object first starts its animation, with imageId 92 using sequence 1. It is
		// marked dead once the playing animation reaches its last frame.
		if (objectArray != null) {
			for (int k = 0; k < objectArray.length; k++) {
				if (objectArray[k] != null) {
					if (objectArray[k].isExploding) {
						if (!objectArray[k].animation.isPlaying()) {
							switch (objectArray[k].imageId) {
							case 92: {
								objectArray[k].animation.play(1, 0);
								break;
							}
							default: {
								objectArray[k].animation.play(0, 0);
								break;
							}
							}
						} else if (objectArray[k].animation.isCurrentFrameLast()){
							objectArray[k].isExploding = false;
							objectArray[k].isAlive = false;
						}
						objectArray[k].update();
					}
				}
			}
		}

		// A pending camera action blocks all state logic unless aiCount is 2. The early return
		// skips the camera update at the end, so it runs once per frame.
		if (hasPendingAction && aiCount != 2 ) {
			if ((keyState & 0x100) != 0) {
				currentState = aiCount;
				hasPendingAction = false;
			}
			
			updateCameraTravel();

			// However hasPendingAction was cleared, by key or during the camera update, the state
			// snaps to aiCount.
			if(!hasPendingAction){
				currentState = aiCount;
			}
			return;
		}

		// aiTurnDelay holds the requested state and currentState the active one. The switch is
		// committed only when finishAction and handleEvent both leave their handled flags false;
		// otherwise this block runs again next frame. subState keeps the previous state so that
		// states 1, 17, 22, 25, 26 and 27 can return to it.
		if (aiTurnDelay != currentState) {
			if (!isExitHandled) {
				finishAction(currentState);
			}
			if (!isEnterHandled) {
				handleEvent(aiTurnDelay);
			}
			if (!isExitHandled && !isEnterHandled) {
				subState = currentState;
				currentState = aiTurnDelay;
			}
			// Clearing the keys stops the press that asked for the change from also acting in the
			// new state on the same frame.
			PSCanvas.keyClear();
			keyState = 0;
		}

		if (aiTurnDelay == currentState) {
			switch (currentState) {
			case 1: { // Info window
				if ((keyState & 0x10) != 0
						|| (keyState & 0x200) != 0) {

					hud.nextDialogText();
					if (hud.isDialogOver()) {
						// Dialogs opened from state 14 do not go back there. They continue to the
						// end-turn menu when no action or card is left, and to the card menu
						// otherwise.
						if (subState == 14) {
							if (snake.actionNumberLeft == 0
									|| snake.deck.getHandCardsCount() == 0) {
								aiTurnDelay = 15;
							} else {
								aiTurnDelay = 7;
							}
						} else {
							aiTurnDelay = subState;
						}
					}
					PSCanvas.keyClear();
				} else if ((keyState & 0x100) != 0) {
					hud.endDialog();
					if (subState == 14) {
						if (snake.actionNumberLeft == 0
								|| snake.deck.getHandCardsCount() == 0) {
							aiTurnDelay = 15;
						} else {
							aiTurnDelay = 7;
						}
					} else {
						aiTurnDelay = subState;
					}
				}
				break;
			}
			case 2: {// Level start script
				if ((keyState & 0x100) != 0) {
					camPath = null;
					camIsTraveling = false;
					centerCameraOn(snake.posX, snake.posY);
					// Skipping jumps the camera to the snake and fast-forwards the script. It
					// stops only at the first command whose column 4 is 7, which still runs; if
					// there is none, the script is switched off and the level music starts.
					while (checkScriptTrigger()) {
						if (scriptArray[scriptIndex][4] == 7) {
							runScriptCommand();
							return;
						} else {
							scriptIndex++;
						}
					}
					isScriptActive = false;
					isScriptWaiting = false;
					PSCanvas.soundManager.play(1, LEVELS_MUSIC[currentLevel], -1);
					aiTurnDelay = 23;
				}
				// Without a skip, each script command runs only once the camera is idle, so camera
				// moves from earlier commands finish first.
				if (!camIsTraveling) {
					if (checkScriptTrigger()) {
						runScriptCommand();
						break;
					} else {
						PSCanvas.soundManager.play(1,
								Constants.LEVELS_MUSIC[currentLevel], -1);
						aiTurnDelay = 23;
						break;
					}
				}
				break;

			}
			case 3: {// State: Level Logic Processing
				// Handle script execution based on level objective status
				int alertValue;
				missionStarted = false;
				if (scriptIndex < scriptArray.length) {
					alertValue = alertCounter;

					// Column 4 of a script row is its command type. alertCounter 1 to 3 runs only
					// types 7 and 8, 4 runs only type 7, and 0 runs every line; the others are
					// stepped over.
					boolean shouldSkipPre = (alertValue == 2 || alertValue == 1 || alertValue == 3)
							&& !(scriptArray[scriptIndex][4] == 7 || scriptArray[scriptIndex][4] == 8);

					if (alertValue == 4) {
						shouldSkipPre = !(scriptArray[scriptIndex][4] == 7);
					}
					
					if (!shouldSkipPre) {
						runScriptCommand();
					} else {
						scriptIndex++;
					}
				} else {
					// Handle end of level script and progression
					alertValue = alertCounter;
					// Level 17 or a nonzero alertCounter leaves for PSCanvas state 5 without
					// advancing.
					if (alertValue == 0 && currentLevel != 17) {
						unloadLevel();
						if (!helpShown) {
							applyLevelUnlocks();
						}
						
						int mode = PSCanvas.demoMode;
						if (mode == 0) {
							currentLevel++;
							PSCanvas.completedLevel = currentLevel;
							// Only completedLevel is clamped. With 10 LEVELS entries, finishing
							// index 9 leaves currentLevel at 10 and completedLevel at 9.
							if (currentLevel >= Constants.LEVELS.length) {
								PSCanvas.completedLevel = Constants.LEVELS.length - 1;
							}
							aiTurnDelay = 2;
						} else if (mode != 0 && currentLevel < 6) {
							currentLevel++;
							PSCanvas.completedLevel = currentLevel;
							if (currentLevel >= Constants.LEVELS.length) {
								PSCanvas.completedLevel = Constants.LEVELS.length - 1;
							}
							aiTurnDelay = 2;
						} else if (PSCanvas.gmgMode == 0) {
							aiTurnDelay = 29;
						} else {
							currentLevel++;
							PSCanvas.completedLevel = currentLevel;
							if (currentLevel >= Constants.LEVELS.length) {
								PSCanvas.completedLevel = Constants.LEVELS.length - 1;
							}
							aiTurnDelay = 2;
						}
						PSCanvas.saveData();
						PSCanvas.resetCardPacksNumber();
					} else {
						PSCanvas.nextState = 5;
						return;
					}
				}
				break;
			}
			case 4: { // State: Restart prompt
				if ((keyState & 0x100) != 0) {
					currentMessage = " ";
					unloadLevel();
					PSCanvas.resetCardPacksNumber();
					if (boardHidden) {
						loadLevel(levelFileNames[currentLevel]);
						initLevel(alertCounter);
						boardHidden = false;
					}
					aiTurnDelay = 2;
				} else if ((keyState & 0x200) != 0) {
					hud.setMessage(483);
					aiTurnDelay = 25;
				}
				break;
			}
			case 5: { // State: Wait for camera before player turn
				if (!camIsTraveling) {
					aiTurnDelay = 6;
				}
				break;
			}
			case 6: { // State: New Turn Init
				if (isDrawSixPending) {
					snake.deck.drawCards(6);
					isDrawSixPending = false;
				} else {
					// Six cards are drawn once after isDrawSixPending is set; every other turn
					// draws 2.
					snake.deck.drawCards(2);
				}
				snake.deck.selectNextCard();
				hud.prepareCardData(snake.deck.getSelectedCard());
				aiTurnDelay = 7;
				break;
			}
			case 7: { // State: Card Menu
				hud.displayCardsOn();
				int menuOption = 0;

				if (snake.deck.getHandCardsCount() == 0) {
					hud.displayCardsOff();
				} else {
					if (!hud.isMenuDataLoaded()) {
						hud.prepareCardData(snake.deck.getSelectedCard());
					}
					menuOption = hud.executeCardMenu();
				}

				if ((keyState & 0x10) != 0
						|| (keyState & 0x200) != 0) {
					if (!hud.isKeyBlocked()) {
						if (snake.deck.getHandCardsCount() != 0) {
							// alertDecayTimer keeps the chosen card index; state 8 charges its
							// cost from it.
							alertDecayTimer = snake.deck.getSelectedCard();
							int cost;
							if (snake.nextCardCost0) {
								cost = 0;
							} else {
								cost = CardSet.CARD_LIST[alertDecayTimer]
										.getCardCost();
							}
							// Subtype 5 previews a cost reduction
							if (CardSet.CARD_LIST[alertDecayTimer]
									.getCardSubType() == 5) {
								cost = -CardSet.CARD_LIST[alertDecayTimer]
										.getCardAttackDamage();
							}
							hud.setPreviewCost(cost);
							// Validate action based on menu option
							switch (menuOption) {
							case 0: {
								aiTurnDelay = 13;
								break;
							}
							case 1: {
								if (CardSet.CARD_LIST[alertDecayTimer]
										.getCardType() == 0) {
									// Type 0 cards need tile flag 0x20 clear and the snake not in
									// Snake state 2.
									if ((tileLayerZ[snake.tileRow][snake.tileCol] & 0x20) == 0
											&& Snake.currentState != 2) {
										if (CardSet.CARD_LIST[alertDecayTimer]
												.getCardSubType() == 26) {
											int[][] visionCone = null;
											// Select vision grid based
											// on facing
											switch (snake.facingDirection) {
											case 1: {
												visionCone = cameraRoutes[0];
												break;
											}
											case 2: {
												visionCone = cameraRoutes[1];
												break;
											}
											case 4: {
												visionCone = cameraRoutes[2];
												break;
											}
											case 8: {
												visionCone = cameraRoutes[3];
												break;
											}
											}
											// Calculate visible cells within
											// cone
											computeVisionGrid(visionCone,
													cardValues, snake.tileRow,
													snake.tileCol,
													snake.facingDirection);
											// cardValues[0] set to -1 means no target cell was
											// found, so message 474 is shown instead.
											if (cardValues[0] != -1) {
												currentCard = 0;
												canUndo = false;
												aiTurnDelay = 12;
												break;
											}
											hud.setMessage(474);
											aiTurnDelay = 24;
										} else if (CardSet.CARD_LIST[alertDecayTimer]
												.getCardSubType() == 27) {
											int[][] visionCone = null;
											switch (snake.facingDirection) {
											case 1: {
												visionCone = cameraRoutes[0];
												break;
											}
											case 2: {
												visionCone = cameraRoutes[1];
												break;
											}
											case 4: {
												visionCone = cameraRoutes[2];
												break;
											}
											case 8: {
												visionCone = cameraRoutes[3];
												break;
											}
											}
											computeVisionGrid(visionCone,
													cardValues, snake.tileRow,
													snake.tileCol,
													snake.facingDirection);
											if (cardValues[0] != -1) {
												currentCard = 0;
												canUndo = true;
												aiTurnDelay = 12;
												break;
											}
											hud.setMessage(474);
											aiTurnDelay = 24;
										} else if (CardSet.CARD_LIST[alertDecayTimer]
												.getCardSubType() == 25) {
											aiTurnDelay = 8;
										} else if (checkSnakeSeeingAI(CardSet.CARD_LIST[alertDecayTimer]
												.getAttackRange() << 1)) {
											aiTurnDelay = 11;
										} else {
											hud.setMessage(474);
											aiTurnDelay = 24;
										}
									} else {
										hud.setMessage(475);
										aiTurnDelay = 24;
									}
								} else if (CardSet.CARD_LIST[alertDecayTimer]
										.getCardType() == 2) {
									aiTurnDelay = 8;
								} else {
									aiTurnDelay = 8;
								}
								break;
							}
							case 2: {
								if (CardSet.CARD_LIST[alertDecayTimer]
										.getCardSubType() == 11) {
									// Subtype 11 cannot be equipped in Snake state 2 or 3.
									if (Snake.currentState == 3
											|| Snake.currentState == 2) {
										hud.setMessage(475);
										aiTurnDelay = 24;
										break;
									}
								}
								aiTurnDelay = 9;
								break;
							}
							case 3: {
								aiTurnDelay = 10;
								break;
							}
							default:
								break;
							}
						} else {
							hud.displayCardsOff();
							hud.clearIngameMenu();
							aiTurnDelay = 15;
						}
					}
					PSCanvas.keyClear();
				} else if ((keyState & 0x40) != 0) {
					aiTurnDelay = 22;
					PSCanvas.keyClear();
				} else if ((keyState & 0x100) != 0) {
					hud.resetPreviewCost();
					hud.initIngameMenu();
					aiTurnDelay = 15;
					PSCanvas.keyClear();
				} else if ((keyState & 8) != 0) {
					if (!hud.isKeyBlocked()) {
						if (snake.deck.getHandCardsCount() != 0) {
							PSCanvas.soundManager.play(0, 18, 0);
							snake.deck.selectNextCard();
							hud.prepareCardData(snake.deck.getSelectedCard());
							hud.moveCardsRight();
						} else {
							hud.displayCardsOff();
						}
					}
				} else if ((keyState & 2) != 0) {
					if (!hud.isKeyBlocked()) {
						if (snake.deck.getHandCardsCount() != 0) {
							PSCanvas.soundManager.play(0, 18, 0);
							snake.deck.selectPrevCard();
							hud.prepareCardData(snake.deck.getSelectedCard());
							hud.moveCardsLeft();
						} else {
							hud.displayCardsOff();
						}
					}
				}
				break;
			}
			case 8: { // State: Tactics Execution
				hud.displayCardsOn();
				hud.setMessage(476);
				if (((keyState & 0x10) != 0 || (keyState & 0x200) != 0)
						&& !hud.isKeyBlocked()) {

					if (CardSet.CARD_LIST[snake.deck.getSelectedCard()]
							.getCardSubType() == 13) {
						alertCooldown -= CardSet.CARD_LIST[snake.deck
								.getSelectedCard()].getCardAttackDamage();
						if (alertCooldown <= 0) {
							alertCooldown = 0;
							alertPercent = 0;
							setAlert(false);
						}
					} else if (CardSet.CARD_LIST[snake.deck.getSelectedCard()]
							.getCardSubType() == 12) {
						snake.setDamage(
								CardSet.CARD_LIST[snake.deck.getSelectedCard()]
										.getCardAttackDamage(), -1);
						if (snake.lifeNumberLeft > snake.maxLifeNumber) {
							snake.lifeNumberLeft = snake.maxLifeNumber;
						}
					} else if (CardSet.CARD_LIST[snake.deck.getSelectedCard()]
							.getCardSubType() == 7) {
						// Only applies while the action limit is at most 4
						if (snake.maxActionNumber <= 4) {
						snake.maxActionNumber += CardSet.CARD_LIST[snake.deck
								.getSelectedCard()].getCardAttackDamage();
						snake.actionNumberLeft += CardSet.CARD_LIST[snake.deck
								.getSelectedCard()].getCardAttackDamage();
										snake.effectCard = snake.deck.getSelectedCard();
								snake.turnEffectCount = CardSet.CARD_LIST[snake.deck
										.getSelectedCard()].getCardHitChance();
						}
					} else if (CardSet.CARD_LIST[snake.deck.getSelectedCard()]
							.getCardSubType() == 25) {
						// Subtype 25 places a trap on the snake's tile in the first free slot from
						// 1 to 4. If all four are alive nothing is placed, but the card is still
						// spent.
						for (int i = 1; i < 5; i++) {
							if (objectArray[i] == null
									|| !objectArray[i].isAlive) {
								objectArray[i] = new GameBoardObject(
										snake.tileRow, snake.tileCol, 26);
								objectArray[i].objectDamage = CardSet.CARD_LIST[snake.deck
										.getSelectedCard()].getCardAttackDamage();
								break;
							}
						}
					} else if (CardSet.CARD_LIST[snake.deck.getSelectedCard()]
							.getCardSubType() == 10) {
						lastActorIndex = snake.deck.getSelectedCard();
					}

					if (CardSet.CARD_LIST[alertDecayTimer].getCardSubType() == 5) {
						// Subtype 5 lowers currentCost, floored at 0, so cost 2 with damage 5
						// gives 0. Every other card adds its cost to both currentCost and
						// damageDealt.
						if (snake.currentCost >= CardSet.CARD_LIST[alertDecayTimer]
								.getCardAttackDamage()) {
							snake.currentCost -= CardSet.CARD_LIST[alertDecayTimer]
									.getCardAttackDamage();
						} else {
							snake.currentCost = 0;
						}
					} else {
						snake.addCost(CardSet.CARD_LIST[alertDecayTimer]
								.getCardCost());
						damageDealt += CardSet.CARD_LIST[alertDecayTimer]
								.getCardCost();
					}

					if (CardSet.CARD_LIST[snake.deck.getSelectedCard()]
							.getCardSubType() == 28) {
						snake.nextCardCost0 = true;
					}

					// Subtype 8 discards cards using its damage and hit-chance values instead of
					// being used itself.
					if (CardSet.CARD_LIST[snake.deck.getSelectedCard()]
							.getCardSubType() == 8) {
						snake.deck.discardCardsFromHand(
								CardSet.CARD_LIST[snake.deck.getSelectedCard()]
										.getCardAttackDamage(),
								CardSet.CARD_LIST[snake.deck.getSelectedCard()]
										.getCardHitChance());
					} else {
						snake.deck.useSelectedCard();
					}

					hud.displayCardsOff();

					if (snake.deck.getHandCardsCount() != 0) {
						hud.prepareCardData(snake.deck.getSelectedCard());
					} else {
						hud.displayCardsOff();
					}

					snake.actionNumberLeft--;
					if (snake.actionNumberLeft == 0
							|| snake.deck.getHandCardsCount() == 0) {
						aiTurnDelay = 15;
					} else {
						aiTurnDelay = 7;
					}
					hud.resetPreviewCost();
				} else if ((keyState & 0x100) != 0) {
					if (!hud.isKeyBlocked()) {
						aiTurnDelay = 7;
						hud.resetPreviewCost();
					}
				}
				PSCanvas.keyClear();
				break;
			}
			case 9: { // Equip
				if (snake.equipment[snake.equipIndex] != -1) {
					hud.setMessage(478);
				} else {
					hud.setMessage(477);
				}
				if (((keyState & 0x10) != 0 || (keyState & 0x200) != 0)
						&& !hud.isKeyBlocked()) {

					hud.displayEquipOff();
					snake.actionNumberLeft--;

					snake.addCost(CardSet.CARD_LIST[snake.deck
							.getSelectedCard()].getCardCost());
					damageDealt += CardSet.CARD_LIST[snake.deck
							.getSelectedCard()].getCardCost();
					snake.equipment[snake.equipIndex] = snake.deck
							.getSelectedCard();
					// Subtypes 5, 9 and 15 get a use counter from getAttacksNumber. States 11 and
					// 23 remove the slot when it runs out.
					if (CardSet.CARD_LIST[snake.deck.getSelectedCard()]
							.getCardSubType() == 5
							|| CardSet.CARD_LIST[snake.deck.getSelectedCard()]
									.getCardSubType() == 9
							|| CardSet.CARD_LIST[snake.deck.getSelectedCard()]
									.getCardSubType() == 15) {
						snake.equipmentUses[snake.equipIndex] = CardSet.CARD_LIST[snake.deck
								.getSelectedCard()].getAttacksNumber();
					}
					snake.deck.useSelectedCard();

					hud.displayCardsOff();
					snake.equipIndex = 0;

					if (snake.deck.getHandCardsCount() != 0) {
						hud.prepareCardData(snake.deck.getSelectedCard());
					} else {
						hud.displayCardsOff();
					}

					if (snake.actionNumberLeft == 0
							|| snake.deck.getHandCardsCount() == 0) {
						aiTurnDelay = 15;
					} else {
						aiTurnDelay = 7;
					}
					hud.resetPreviewCost();

				} else if ((keyState & 0x100) != 0) {
					if (!hud.isKeyBlocked()) {
						aiTurnDelay = 7;
						hud.resetPreviewCost();
					}
				} else if ((keyState & 2) != 0) {
					if (!hud.isKeyBlocked()) {
						snake.equipIndex--;
						// The slot index wraps both ways, so with 3 slots, left from 0 gives 2.
						if (snake.equipIndex < 0) {
							snake.equipIndex = snake.maxEquipmentNumber - 1;
						}
					}
				} else if ((keyState & 8) != 0) {
					if (!hud.isKeyBlocked()) {
						snake.equipIndex++;
						if (snake.equipIndex > snake.maxEquipmentNumber - 1) {
							snake.equipIndex = 0;
						}
					}
				}
				PSCanvas.keyClear();
				break;
			}
			case 10: { // Use card for a fixed cost of 3
				hud.displayCardsOn();
				hud.setMessage(479);
				hud.setPreviewCost(3);
				if (((keyState & 0x10) != 0 || (keyState & 0x200) != 0)
						&& !hud.isKeyBlocked()) {

					// The fixed cost of 3 is added straight to currentCost, not through addCost.
					snake.currentCost += 3;
					damageDealt += 3;
					snake.actionNumberLeft--;
					snake.deck.useSelectedCard();
					hud.displayCardsOff();
					if (snake.deck.getHandCardsCount() != 0) {
						hud.prepareCardData(snake.deck.getSelectedCard());
					}
					if (snake.actionNumberLeft == 0
							|| snake.deck.getHandCardsCount() == 0) {
						aiTurnDelay = 15;
					} else {
						aiTurnDelay = 7;
					}
					hud.resetPreviewCost();
				} else if ((keyState & 0x100) != 0) {
					if (!hud.isKeyBlocked()) {
						aiTurnDelay = 7;
						hud.resetPreviewCost();
					}
				}
				PSCanvas.keyClear();
				break;
			}
			case 11: { // Aim/Shoot
				int targetIdx = -1;
				// getEquipment returns a slot index or -1. While the slot is found, the preview
				// shows 0 and confirming only spends one of its uses.
				int targetInvIdx = snake.getEquipment(5);
				if (targetInvIdx != -1) {
					targetIdx = snake.equipment[targetInvIdx];
				}
				if (targetIdx != -1) {
					hud.setPreviewCost(0);
				}

				if (!hud.isKeyBlocked() && !camIsTraveling) {

					if (snake.isTargetingObject) {
						travelCameraTo(
								objectArray[snake.targetObjectList[snake.currentTarget]].posX,
								objectArray[snake.targetObjectList[snake.currentTarget]].posY,
								20);
					} else {
						travelCameraTo(
								AiArray[snake.targetList[snake.currentTarget]].posX,
								AiArray[snake.targetList[snake.currentTarget]].posY,
								20);
					}

					if (advanceTurn()) {
						return;
					}

					if (snake.hasFinishedAttack) {

						if (checkScriptTrigger()) {
							runScriptCommand();
						} else if (snake.actionNumberLeft == 0
								|| snake.deck.getHandCardsCount() == 0) {
							aiTurnDelay = 15;
						} else {
							aiTurnDelay = 7;
						}

					} else if ((keyState & 8) != 0
							|| (keyState & 4) != 0) {
						actionTimer = 0;
						snake.currentTarget--;
						// There are two target lists, either of which may be null. Stepping below
						// 0 moves to the last entry of the other list when that list exists, else
						// to the last entry of the same list.
						if (snake.currentTarget < 0) {

							if (snake.isTargetingObject && snake.targetList != null) {
								snake.currentTarget = (snake.targetList.length - 1);
								snake.isTargetingObject = false;
							} else if (snake.isTargetingObject
									&& snake.targetList == null) {
								snake.currentTarget = (snake.targetObjectList.length - 1);
							} else if (!snake.isTargetingObject
									&& snake.targetObjectList == null) {
								snake.currentTarget = (snake.targetList.length - 1);
							} else {
								snake.currentTarget = (snake.targetObjectList.length - 1);
								snake.isTargetingObject = true;
							}

						}
					} else if ((keyState & 2) != 0
							|| (keyState & 1) != 0) {
						actionTimer = 0;
						snake.currentTarget++;
						int listLen = (snake.isTargetingObject) ? snake.targetObjectList.length
								: snake.targetList.length;
						// Going past the end wraps to 0 and switches to the other list when it is
						// not null.
						if (snake.currentTarget >= listLen) {
							snake.currentTarget = 0;
							if (snake.isTargetingObject
									&& snake.targetList != null) {
								snake.isTargetingObject = false;
							} else if (!snake.isTargetingObject
									&& snake.targetObjectList != null) {
								snake.isTargetingObject = true;
							}
						}
					} else if ((keyState & 0x20) != 0
							|| (keyState & 0x100) != 0) {
						snake.unsetAttack();
						hud.resetPreviewCost();
						aiTurnDelay = 7;
					} else if (((keyState & 0x10) != 0) ||
							   ((keyState & 0x200) != 0)) {
						if (targetIdx != -1) {
							snake.equipmentUses[targetInvIdx]--;
							if (snake.equipmentUses[targetInvIdx] == 0) {
								snake.removeEquipment(targetInvIdx);
							}
						} else {
							snake.hasFinishedAttack = true;
							snake.addCost(CardSet.CARD_LIST[snake.deck
									.getSelectedCard()].getCardCost());
							damageDealt += CardSet.CARD_LIST[snake.deck
									.getSelectedCard()].getCardCost();
							snake.actionNumberLeft--;
							// Effect 8 attacks skip checkAiHearing.
							if (8 != CardSet.CARD_LIST[snake.deck
									.getSelectedCard()].getCardEffect()) {
								checkAiHearing(snake.tileRow, snake.tileCol);
							}

							if (snake.isTargetingObject) {
								snake.attack(computeFullDirection(
										snake.tileRow,
										snake.tileCol,
										objectArray[snake.targetObjectList[snake.currentTarget]].tileRow,
										objectArray[snake.targetObjectList[snake.currentTarget]].tileCol,
										0));

								objectArray[snake.targetObjectList[snake.currentTarget]]
										.explode();

								applyBlastDamage(
										objectArray[snake.targetObjectList[snake.currentTarget]].tileRow,
										objectArray[snake.targetObjectList[snake.currentTarget]].tileCol,
										1,
										objectArray[snake.targetObjectList[snake.currentTarget]].objectDamage,
										4);
								PSCanvas.soundManager.play(0, 9, 0);
								PSCanvas.setVibration(200);
							} else {

								switch (CardSet.CARD_LIST[snake.deck
										.getSelectedCard()].getCardSubType()) {
								case 19: {
									PSCanvas.soundManager.play(0, 14, 0);
									PSCanvas.setVibration(200);
									break;
								}
								case 23: {
									PSCanvas.soundManager.play(0, 16, 0);
									PSCanvas.setVibration(200);
									break;
								}
								case 27: {
									PSCanvas.soundManager.play(0, 17, 0);
									PSCanvas.setVibration(200);
									break;
								}
								}


								snake.attack(computeFullDirection(
										snake.tileRow,
										snake.tileCol,
										AiArray[snake.targetList[snake.currentTarget]].tileRow,
										AiArray[snake.targetList[snake.currentTarget]].tileCol,
										0));

								int aoe = CardSet.CARD_LIST[snake.deck.getSelectedCard()]
										.getAreaOfEffect();
								// There are (aoe + 1) squared slots, so aoe 1 gives 4. Slot 0 is
								// the chosen target and -1 marks an empty slot.
								int[] hitTargets = new int[(aoe + 1) * (aoe + 1)];
								for (int i = 0; i < hitTargets.length; i++) {
									hitTargets[i] = -1;
								}
								hitTargets[0] = snake.targetList[snake.currentTarget];
								int centerX = AiArray[hitTargets[0]].tileCol;
								int centerY = AiArray[hitTargets[0]].tileRow;
								if (aoe > 0) {
									int j = 1;
									// The box reaches 2 * aoe each way. For example, aoe 1 around
									// column 10 covers columns 8 to 12.
									int minX = centerX - 2 * aoe;
									int minY = centerY - 2 * aoe;
									int maxX = centerX + 2 * aoe;
									int maxY = centerY + 2 * aoe;
									// Extra targets must be alive, inside the box and in line of
									// sight from the snake. AIs sharing the main target's row or
									// column are left out, which also keeps the main target out of
									// the extra slots.
									for (int i = 0; i < AiArray.length; i++) {
										if (AiArray[i].isAlive
												&& AiArray[i].tileRow >= minY
												&& AiArray[i].tileRow <= maxY
												&& AiArray[i].tileCol >= minX
												&& AiArray[i].tileCol <= maxX
												&& lineOfSight(
														snake.tileRow,
														snake.tileCol,
														AiArray[i].tileRow,
														AiArray[i].tileCol,
														computeDirection(
																snake.tileRow,
																snake.tileCol,
																AiArray[i].tileRow,
																AiArray[i].tileCol))
												&& AiArray[i].tileCol != centerX
												&& AiArray[i].tileRow != centerY) {
											hitTargets[j] = i;
											j++;
										}
									}
								}
								int damage = 0;

								for (int i = 0; i < CardSet.CARD_LIST[snake.deck
										.getSelectedCard()].getAttacksNumber(); i++) {

									// Each of the getAttacksNumber rolls that is at most
									// getCardHitChance adds the full attack damage. For example, 3
									// attacks of 20 with two hits give 40.
									int roll = getRandom(0, 100);
									if (roll <= CardSet.CARD_LIST[snake.deck
											.getSelectedCard()]
											.getCardHitChance()) {
										if (CardSet.CARD_LIST[snake.deck.getSelectedCard()]
												.getCardEffect() == 6) {
											for (int j = 0; j < hitTargets.length; j++) {
												if (hitTargets[j] != -1) {
													AiArray[hitTargets[j]].currentCost++;
												}
											}
										}
										damage += CardSet.CARD_LIST[snake.deck
												.getSelectedCard()]
												.getCardAttackDamage();
									}
								}
								// Effect 6 also raised each target's currentCost by one per hit.
								// The snake and every living AI not of type 6, 7 or 9 are then
								// removed and reinserted through insertIntoTurnQueue. After that,
								// initiativeTurnNumber is renumbered from 1 in queue order.
								if (CardSet.CARD_LIST[snake.deck
										.getSelectedCard()].getCardEffect() == 6) {
									activeActors.removeElement(snake);
									activeActors.trimToSize();
									insertIntoTurnQueue(snake);
									for (int i = 0; i < AiArray.length; i++) {
										if (AiArray[i].isAlive
												&& AiArray[i].type != 6
												&& AiArray[i].type != 7
												&& AiArray[i].type != 9) {
											activeActors
													.removeElement(AiArray[i]);
											activeActors.trimToSize();
										}

									}

									for (int i = 0; i < AiArray.length; i++) {
										if (AiArray[i].isAlive
												&& AiArray[i].type != 6
												&& AiArray[i].type != 7
												&& AiArray[i].type != 9) {
											insertIntoTurnQueue(AiArray[i]);
										}
									}
									int turnNumber = 1;
									Enumeration element = activeActors
											.elements();
									while (element.hasMoreElements()) {
										((GameBoardElement) element
												.nextElement()).initiativeTurnNumber = turnNumber;
										turnNumber++;
									}
								}

								for (int j = 0; j < hitTargets.length; j++) {
									if (hitTargets[j] != -1) {
										// Effect 9 doubles the damage against machines, so 40
										// becomes 80.
										if (CardSet.CARD_LIST[snake.deck
												.getSelectedCard()]
												.getCardEffect() == 9
												&& AiArray[hitTargets[j]].isMachine) {
											AiArray[hitTargets[j]].setDamage(
													damage << 1,
													0,
													CardSet.CARD_LIST[snake.deck
															.getSelectedCard()]
															.getCardEffect());
										} else {
											AiArray[hitTargets[j]].setDamage(
													damage,
													0,
													CardSet.CARD_LIST[snake.deck
															.getSelectedCard()]
															.getCardEffect());
										}
										if (CardSet.CARD_LIST[snake.deck
												.getSelectedCard()]
												.getCardEffect() == 4) {
											if (!AiArray[hitTargets[j]].immuneStun) {
												AiArray[hitTargets[j]].fall();
											}
										}
										if (CardSet.CARD_LIST[snake.deck
												.getSelectedCard()]
												.getCardEffect() == 7) {
											AiArray[hitTargets[j]].knockdown(
													snake.facingDirection,
													hitTargets[j]);
										} else {
											AiArray[hitTargets[j]].isHit();
										}
									}
								}
								// While getEquipment(9) finds a slot, every hit target is also
								// knocked down and the slot loses one use.
								int index = snake.getEquipment(9);
								int cardId = -1;
								if (index != -1) {
									cardId = snake.equipment[index];
								}
								if (cardId != -1) {
									snake.equipmentUses[index]--;
									if (snake.equipmentUses[index] == 0) {
										snake.removeEquipment(index);
									}
									for (int i = 0; i < hitTargets.length; i++) {
										if (hitTargets[i] != -1) {
											AiArray[hitTargets[i]]
													.knockdown(
															snake.facingDirection,
															hitTargets[i]);
										}
									}
								}

							}
							snake.deck.useSelectedCard();
							if (snake.deck.getHandCardsCount() != 0) {
								hud.prepareCardData(snake.deck
										.getSelectedCard());
							} else {
								hud.displayCardsOff();
							}
							hud.resetPreviewCost();
						}
					}
					PSCanvas.keyClear();
				}
				break;
			}
			case 12: { // Select target tile in the vision grid
				travelCameraTo(cardValues[currentCard + 1] * 20,
						cardValues[currentCard] * 20, 5);
				if (!hasAttackResolved) {
					boolean targetFound = false;
					int n = 0;
					if ((keyState & 8) != 0) {
						for (n = 1; n < cardValues.length; n += 2) {
							// cardValues holds row and column pairs. Key bit 8 first looks for a
							// cell in the same row two columns to the right, then for any cell two
							// columns to the right. If neither exists, currentCard stays put.
							if (cardValues[n - 1] == cardValues[currentCard]
									&& cardValues[n] == cardValues[currentCard + 1] + 2) {
								targetFound = true;
								currentCard = n - 1;
								break;
							}
						}
						if (!targetFound) {
							for (n = 1; n < cardValues.length; n += 2) {
								if (cardValues[n] == cardValues[currentCard + 1] + 2) {
									currentCard = n - 1;
									break;
								}
							}
						}
					} else if ((keyState & 2) != 0) {
						for (n = 1; n < cardValues.length; n += 2) {
							if (cardValues[n] > -1
									&& cardValues[n - 1] == cardValues[currentCard]
									&& cardValues[n] == cardValues[currentCard + 1] - 2) {
								targetFound = true;
								currentCard = n - 1;
								break;
							}
						}
						if (!targetFound) {
							for (n = 1; n < cardValues.length; n += 2) {
								if (cardValues[n] > -1
										&& cardValues[n] == cardValues[currentCard + 1] - 2) {
									currentCard = n - 1;
									break;
								}
							}
						}
					} else if ((keyState & 1) != 0) {
						for (n = 0; n < cardValues.length; n += 2) {
							if (cardValues[n] > -1
									&& cardValues[n + 1] == cardValues[currentCard + 1]
									&& cardValues[n] == cardValues[currentCard] - 2) {
								targetFound = true;
								currentCard = n;
								break;
							}
						}
						if (!targetFound) {
							for (n = 0; n < cardValues.length; n += 2) {
								if (cardValues[n] > -1
										&& cardValues[n] == cardValues[currentCard] - 2) {
									currentCard = n;
									break;
								}
							}
						}
					} else if ((keyState & 4) != 0) {
						for (n = 0; n < cardValues.length; n += 2) {
							if (cardValues[n] > -1
									&& cardValues[n + 1] == cardValues[currentCard + 1]
									&& cardValues[n] == cardValues[currentCard] + 2) {
								targetFound = true;
								currentCard = n;
								break;
							}
						}
						if (!targetFound) {
							for (n = 0; n < cardValues.length; n += 2) {
								if (cardValues[n] > -1
										&& cardValues[n] == cardValues[currentCard] + 2) {
									currentCard = n;
									break;
								}
							}
						}
					}

					if (((keyState & 0x10) != 0 || (keyState & 0x200) != 0)
							&& !hud.isKeyBlocked()) {
						int targetDir = computeFullDirection(snake.tileRow,
								snake.tileCol, cardValues[currentCard],
								cardValues[currentCard + 1], 0);
						// canUndo, which only subtype 27 sets, launches with arc 0 and path flag
						// true; otherwise the arc is 40 and the flag false. Both spawn 20 px above
						// the snake's tile.
						if (canUndo) {
							snake.attack(targetDir);
							spawnProjectile(snake.tileCol * 20, snake.tileRow
									* 20 - 20, cardValues[currentCard + 1] * 20,
									cardValues[currentCard] * 20, 0, targetDir);

							setProjectilePath(snake.tileRow, snake.tileCol,
									cardValues[currentCard],
									cardValues[currentCard + 1], true);

						} else {
							snake.attack(computeFullDirection(snake.tileRow,
									snake.tileCol, cardValues[currentCard],
									cardValues[currentCard + 1], 0));
							spawnProjectile(snake.tileCol * 20, snake.tileRow
									* 20 - 20, cardValues[currentCard + 1] * 20,
									cardValues[currentCard] * 20, 40, targetDir);

							setProjectilePath(snake.tileRow, snake.tileCol,
									cardValues[currentCard],
									cardValues[currentCard + 1], false);

						}
						// Slot 0 is the projectile and must already have been filled by
						// spawnProjectile before its damage is set.
						objectArray[0].objectDamage = CardSet.CARD_LIST[snake.deck
								.getSelectedCard()].getCardAttackDamage();
						hasAttackResolved = true;
					} else if ((keyState & 0x100) != 0) {
						if (!hud.isKeyBlocked()) {
							aiTurnDelay = 7;
							hud.resetPreviewCost();
						}
					}
				} else {
					// While slot 0 holds the projectile it advances each frame. The action and the
					// card cost are charged only after the slot empties.
					if (objectArray[0] != null) {
						snake.update(0);
						if (CardSet.CARD_LIST[snake.deck.getSelectedCard()]
								.getCardEffect() == 3) {
							advanceProjectile(3);
						} else {
							advanceProjectile(4);
						}

					} else {
						if (advanceTurn()) {
							return;
						}
						snake.actionNumberLeft--;
						snake.addCost(CardSet.CARD_LIST[snake.deck
								.getSelectedCard()].getCardCost());
						damageDealt += CardSet.CARD_LIST[snake.deck
								.getSelectedCard()].getCardCost();
						snake.deck.useSelectedCard();
						hud.displayCardsOff();
						if (snake.deck.getHandCardsCount() != 0) {
							hud.prepareCardData(snake.deck.getSelectedCard());
						} else {
							hud.displayCardsOff();
						}
						if (checkScriptTrigger()) {
							runScriptCommand();
						} else if (snake.actionNumberLeft == 0
								|| snake.deck.getHandCardsCount() == 0) {
							aiTurnDelay = 15;
						} else {
							aiTurnDelay = 7;
						}

						hud.resetPreviewCost();
					}
				}
				PSCanvas.keyClear();
				break;
			}
			case 13: { // Move
				// The camera follows at speed 2 in Snake state 7 and at 5 otherwise.
				if (Snake.currentState == 7) {
					travelCameraInDirection(snake.posX,
							snake.posY, snake.facingDirection, 2);
				} else {
					travelCameraInDirection(snake.posX,
							snake.posY, snake.facingDirection, 5);
				}
				if ((keyState & 0x100) != 0) {
					// If no step has been taken yet, or the move began in Snake state 3 and the
					// standing count is unchanged, backing out returns to the card menu without
					// spending the action.
					if (snake.moveNumberLeft == snake.moveNumber
							|| (snake.moveInitialState == 3 && (snake.moveNumberStanding == snake.moveNumber))) {
						snake.cancelMove();
						checkSnakeSeeingAI(10);
						aiTurnDelay = 7;
						hud.resetPreviewCost();
						if (snake.deck.getHandCardsCount() != 0) {
							hud.prepareCardData(snake.deck.getSelectedCard());
						} else {
							hud.displayCardsOff();
						}
					} else if (!snake.blockCancelMove) {
						for (int i = 1; i < 5; i++) {
							if (objectArray[i] != null
									&& objectArray[i].isAlive
									&& objectArray[i].isActive) {
								if (snake.moveInitialCol == objectArray[i].tileCol
										&& snake.moveInitialRow == objectArray[i].tileRow) {
									objectArray[i].isActive = false;
								}
							}
						}

						snake.cancelMove();
						centerCameraInDirection(snake.posX, snake.posY,
								snake.facingDirection);

						camPath = null;
						camIsTraveling = false;
						checkSnakeSeeingAI(10);

						PSCanvas.keyClear();
					}

				} else if ((keyState & 0x40) != 0
						&& !snake.isAnimated) {
					aiTurnDelay = 22;
				} else if ((keyState & 0x20) != 0) {
					if (Snake.currentState == 3) {
						if ((tileLayerZ[snake.tileRow][snake.tileCol] & 0x20) == 0) {
							snake.setStandUp();
							refreshView();
							// Standing up on a tile flagged 0x40 sets alert and cooldown to 100
							// and alerts AIs within 12 of the snake.
							if ((tileLayerZ[snake.tileRow][snake.tileCol] & 0x40) == 64) {
								alertPercent = 100;
								alertCooldown = 100;
								alertAiAround(snake.tileRow, snake.tileCol,
										snake.tileRow, snake.tileCol, 12, true);
							}
						}
					} else if (Snake.currentState == 2) {
						snake.knock();
						PSCanvas.soundManager.play(0, 11, 0);
						PSCanvas.setVibration(200);
						checkAiHearing(snake.tileRow, snake.tileCol);
					} else {
						// Crawling is refused while getEquipment(11) finds a slot.
						if (snake.getEquipment(11) == -1) {
							snake.setCrawl();
							refreshView();
						}
					}
					PSCanvas.keyClear();
				}
				
				snake.update(keyState);

				// Slots 1 to 4 hold placed traps. An armed trap under the snake explodes, snaps
				// the snake onto its tile, ends the move and blocks undo. A disarmed trap on the
				// start tile rearms once the snake has left that tile.
				for (int i = 1; i < 5; i++) {
					if (objectArray[i] != null && objectArray[i].isAlive) {
						
						if (objectArray[i].isActive) {
							
							if (snake.tileRow == objectArray[i].tileRow
									&& snake.tileCol == objectArray[i].tileCol) {
								snake.posY = objectArray[i].tileRow * 20;
								snake.posX = objectArray[i].tileCol * 20;

								objectArray[i].explode();

								applyBlastDamage(
										objectArray[i].tileRow,
										objectArray[i].tileCol, 1,
										objectArray[i].objectDamage,
										4);
								PSCanvas.soundManager.play(0, 9, 0);
								PSCanvas.setVibration(200);
								snake.moveNumberLeft = 0;
								snake.blockCancelMove = true;
								snake.updateMoveGrid();
								
							}
						} else {
							if (snake.moveInitialCol == objectArray[i].tileCol
									&& snake.moveInitialRow == objectArray[i].tileRow
									&& !(snake.tileCol == objectArray[i].tileCol && snake.tileRow == objectArray[i].tileRow)) {
								objectArray[i].isActive = true;
							}
							

						}
					}
				}

				updateDoorStates();
				// Slots from 5 up hold level objects. imageId 32 is collected by stepping on it.
				// guardRoutes[currentLevel] rows are read as row, column, item id and found id.
				for (int i = 5; i < objectArray.length; i++) {
					if (objectArray[i] != null) {
						if (objectArray[i].isAlive) {
							if (objectArray[i].imageId == 32) {
								if (snake.tileRow == objectArray[i].tileRow
										&& snake.tileCol == objectArray[i].tileCol) {
									objectArray[i].isAlive = false;
									for (int j = 0; j < guardRoutes[currentLevel].length; j++) {

										if (guardRoutes[currentLevel][j][1] == snake.tileCol
												&& guardRoutes[currentLevel][j][0] == snake.tileRow) {
											switch (guardRoutes[currentLevel][j][2]) {
											case 99: {
												itemMessage = (PSCanvas.textArray[521] + " " + PSCanvas.textArray[544]);
												break;
											}
											case 100: {
												itemMessage = (PSCanvas.textArray[522] + " " + PSCanvas.textArray[544]);
												break;
											}
											case 101: {
												itemMessage = (PSCanvas.textArray[523] + " " + PSCanvas.textArray[544]);
												break;
											}
											case 102: {
												itemMessage = (PSCanvas.textArray[524] + " " + PSCanvas.textArray[544]);
												break;
											}
											default: {
												itemMessage = (PSCanvas.textArray[545] + " " + PSCanvas.textArray[CardSet.CARD_LIST[guardRoutes[currentLevel][j][2]]
														.getCardName()]);
												break;
											}
											}
											// foundItems is indexed by currentLevel - 6, so
											// pickups assume level 6 or above. The first element
											// is read as a limit compared with the route length.
											int length = ((Integer) PSCanvas.foundItems[currentLevel - 6]
													.firstElement()).intValue();
											if (length < guardRoutes[currentLevel].length) {
												PSCanvas.foundItems[currentLevel - 6]
														.addElement(new Integer(
																guardRoutes[currentLevel][j][3]));
											}

											collectedItems
													.addElement(new Integer(
															guardRoutes[currentLevel][j][2]));
											maxCharge = 0;

											// Taking an item blocks undoing the move.
											snake.blockCancelMove = true;
										}
									}
								}
							}
						}
					}
				}

				if (!snake.isAnimated && Snake.nextState != 6
						&& Snake.nextState != 7) {
					snake.setDirection(snake.facingDirection);
				}

				// Confirming moves on to state 14 only when the snake is not animated and is in
				// Snake state 1, 2 or 3.
				if (((keyState & 0x10) != 0 || (keyState & 0x200) != 0)) {
					if (!snake.isAnimated
							&& (Snake.currentState == 1
									|| Snake.currentState == 3 || Snake.currentState == 2)) {
						aiTurnDelay = 14;
					}
					PSCanvas.keyClear();
				}
				
				// Script triggers are checked only once the snake has stopped animating.
				if (checkScriptTrigger() && !snake.isAnimated) {
					runScriptCommand();
				}

				break;
			}
			case 14: { // Facing and punch after moving
				boolean canPunch = false;
				travelCameraInDirection(snake.posX,
						snake.posY, snake.facingDirection, 5);
				snake.update(0);
				if (!snake.isAnimated && advanceTurn()) {
					return;
				}
				int punchIDX = 0;
				if (snake.hasPunched || snake.isAnimated) {
					snake.canPunch = false;
				} else {
					snake.canPunch = canPunch;
					// The punch target is the first living AI at distance 2, in line of sight
					// along the facing and not in status 4. There is no search in Snake state 2 or
					// 3, after a punch, or while animating.
					if ((Snake.currentState != 2)
							&& (Snake.currentState != 3)) {
						for (int i = 0; i < AiArray.length; i++) {
							if (AiArray[i]
									.isAlive
									&& manhattanDistance(snake.tileRow, snake.tileCol,
											AiArray[i].tileRow,
											AiArray[i].tileCol) == 2
									&& lineOfSight(
											snake.tileRow,
											snake.tileCol,
											AiArray[i].tileRow,
											AiArray[i].tileCol,
											snake.facingDirection)
									&& AiArray[i].status != 4) {
								canPunch = true;
								punchIDX = i;
								snake.canPunch = canPunch;
								break;
							}
						}
					}
				}

				if ((keyState & 0x20) != 0) {
					if (snake.canPunch) {
						PSCanvas.soundManager.play(0, 15, 3);
						PSCanvas.setVibration(200);
						PSCanvas.setVibration(200);
						// An AI already knocked down is not punched again, but the press is still
						// consumed.
						if (!AiArray[punchIDX].isKnockedDown) {
							snake.canPunch = false;
							AiArray[punchIDX].setDamage(30, 0, 4);
							AiArray[punchIDX].knockdown(snake.facingDirection,
									punchIDX);
							PSCanvas.setVibration(200);
							snake.punch(punchIDX);
						}
					}
					PSCanvas.keyClear();
				} else if (!snake.isAnimated && (checkScriptTrigger())) {
					runScriptCommand();
				} else if (Snake.currentState != 2) {
					snake.setDirection(keyState);
				}

				checkSnakeSeeingAI(10);

				if ((keyState & 0x100) != 0) {
					aiTurnDelay = 13;
				} else if ((keyState & 0x10) != 0
						|| (keyState & 0x200) != 0 ) {
					
					snake.addCost(CardSet.CARD_LIST[snake.deck
					                                	.getSelectedCard()].getCardCost());
					damageDealt += CardSet.CARD_LIST[snake.deck
							.getSelectedCard()].getCardCost();

					snake.actionNumberLeft--;
					snake.deck.useSelectedCard();
					if (snake.deck.getHandCardsCount() != 0) {
						hud.prepareCardData(snake.deck.getSelectedCard());
					} else {
						hud.displayCardsOff();

					}

					if (currentLevel == 14
							&& (alertCounter == 0 || alertCounter == 4)) {

						// The dialog depends on distance bands from (5, 13). For example, a
						// distance of 12 falls in the second band and loads DIALOGS[37]. State 1
						// then routes to 15 or 7 because subState is 14.
						int dist = manhattanDistance(snake.tileRow, snake.tileCol, 5, 13);
												
						if(dist <= 8){
							hud.loadDialogText(Dialogs.DIALOGS[38]);
						} else if (dist <= 16) {
							hud.loadDialogText(Dialogs.DIALOGS[37]);
						} else if (dist <= 24) {
							hud.loadDialogText(Dialogs.DIALOGS[36]);
						} else if (dist > 24) {
							hud.loadDialogText(Dialogs.DIALOGS[35]);
						}
						

						aiTurnDelay = 1;

						hud.resetPreviewCost();
					} else {
						if (snake.actionNumberLeft == 0
								|| snake.deck.getHandCardsCount() == 0) {
							aiTurnDelay = 15;
						} else {
							aiTurnDelay = 7;
						}
						hud.resetPreviewCost();

					}
				} else if ((keyState & 0x40) != 0) {
					aiTurnDelay = 22;
				}
				break;
			}
			case 15: { // End of turn menu
				hud.isEndMenu = true;
				if (!hud.isKeyBlocked()) {
					int menuOption = hud.executeMenus();
					if ((keyState & 0x10) != 0
							|| (keyState & 0x200) != 0) {
						switch (menuOption) {
						case 1: {
							PSCanvas.soundManager.play(0, 12, 0);
							// Ending a turn with every action unspent adds 4 to currentCost, so
							// the snake waits longer in state 23.
							if (snake.actionNumberLeft == snake.maxActionNumber) {
								snake.currentCost += 4;
								damageDealt += 4;
							}
							aiTurnDelay = 23;
							hud.isEndMenu = false;
							snake.deck.resetCardSelection();
							break;
						}
						case 2: {
							PSCanvas.soundManager.play(0, 12, 0);
							aiTurnDelay = 17;
							hud.isEndMenu = false;
							break;
						}
						case 3: {
							PSCanvas.soundManager.play(0, 12, 0);
							break;
						}
						case 5: {
							PSCanvas.soundManager.play(0, 12, 0);
							hud.setMessage(483);
							aiTurnDelay = 25;
							hud.isEndMenu = false;
							break;
						}
						case 4:
						case 6:
						case 8: {
							PSCanvas.soundManager.play(0, 13, 0);
							break;
						}
						}
					} else if ((keyState & 0x100) != 0
							&& snake.actionNumberLeft > 0) {
						if (menuOption != 0) {
							if (snake.deck.getHandCardsCount() != 0) {
								hud.prepareCardData(snake.deck
										.getSelectedCard());
								aiTurnDelay = 7;
								hud.isEndMenu = false;
							} else {
								hud.displayCardsOff();
							}
						}
					} else if ((keyState & 0x40) != 0) {
						aiTurnDelay = 22;
						hud.isEndMenu = false;
					}

				}
				PSCanvas.keyClear();
				break;
			}
			case 17: { // Help pages
				if ((keyState & 2) != 0) {
					hud.nextHelpPage();
				} else if ((keyState & 8) != 0) {
					hud.prevHelpPage();
				} else if ((keyState & 1) != 0) {
					hud.helpPageUp();
				} else if ((keyState & 4) != 0) {
					hud.helpPageDown();
				} else if ((keyState & 0x100) != 0) {
					aiTurnDelay = subState;
				}
				PSCanvas.keyClear();
				break;
			}
			case 18: { // Results
				if ((keyState & 1) != 0) {
					hud.prevResultLine();
				} else if ((keyState & 4) != 0) {
					hud.nextResultLine();
				} else if ((keyState & 0x100) != 0) {
					hud.setMessage(483);
					aiTurnDelay = 25;
				} else if ((keyState & 0x10) != 0
						|| (keyState & 0x200) != 0) {
					aiTurnDelay = 3;
				}
				PSCanvas.keyClear();
				break;
			}
			case 20: { // AI turn
				if ((keyState & 0x100) != 0) {
					// gameSpeed cycles 1, 2, 3, then back to 1.
					if (++PSCanvas.gameSpeed > 3) {
						PSCanvas.gameSpeed = 1;
					}
					PSCanvas.keyClear();
					break;
				}
				// The AI is held while the camera travels, either before it has moved or while it
				// is shooting.
				if (camIsTraveling
						&& (AiArray[activeAiIndex].moveNumberLeft == AiArray[activeAiIndex].moveNumber || AiArray[activeAiIndex].isShooting)) {
					break;
				}
				// This loop variable shadows the field frameDelay, so the level 12 countdown used
				// in state 23 is untouched here. The body runs PSCanvas.gameSpeed sub-steps per
				// frame.
				for (int frameDelay = 0; frameDelay < PSCanvas.gameSpeed; frameDelay++) {
					if (AiArray[activeAiIndex].setDirection
							|| AiArray[activeAiIndex].launchProjectile) {
						// An AI stepping onto a live trap sets it off and loses its remaining
						// moves.
						for (int i = 1; i < 5; i++) {
							if (objectArray[i] != null
									&& objectArray[i].isAlive
									&& !objectArray[i].isExploding
									&& AiArray[activeAiIndex].tileRow == objectArray[i].tileRow
									&& AiArray[activeAiIndex].tileCol == objectArray[i].tileCol) {
								objectArray[i].explode();
								applyBlastDamage(objectArray[i].tileRow,
										objectArray[i].tileCol, 1,
										objectArray[i].objectDamage,
										4);
								PSCanvas.soundManager.play(0, 9, 0);
								PSCanvas.setVibration(200);
								AiArray[activeAiIndex].moveNumberLeft = 0;
							}
						}

						snake.update(0);
						AiArray[activeAiIndex].updateDisplayPositions();
						AiArray[activeAiIndex].update();
						updateDoorStates();
						if (AiArray[activeAiIndex].requestCamTravel) {
							travelCameraTo(snake.posX, snake.posY, 20);
						} else {
							centerCameraOn(
									AiArray[activeAiIndex].posX,
									AiArray[activeAiIndex].posY);
						}

						if (AiArray[activeAiIndex].launchProjectile) {
							// A projectile is spawned only into an empty slot 0 with the camera
							// idle, 10 px above the AI's tile. launchProjectile clears once the
							// slot empties again.
							if (objectArray[0] == null) {
								if (!camIsTraveling) {
									int targetDir = computeFullDirection(
											AiArray[activeAiIndex].tileRow,
											AiArray[activeAiIndex].tileCol,
											snake.tileRow, snake.tileCol, 0);

									spawnProjectile(
											AiArray[activeAiIndex].tileCol * 20,
											AiArray[activeAiIndex].tileRow * 20
													- 10, snake.tileCol * 20,
											snake.tileRow * 20, 0, targetDir);
									setProjectilePath(
											AiArray[activeAiIndex].tileRow,
											AiArray[activeAiIndex].tileCol,
											snake.tileRow, snake.tileCol, true);
									objectArray[0].objectDamage = AiArray[activeAiIndex].projectileDamage;
								}
							} else {
								advanceProjectile(4);
								if (objectArray[0] == null) {
									AiArray[activeAiIndex].launchProjectile = false;
								}
							}
						}
					} else {

						if (advanceTurn()) {
							return;
						}
						if (AiArray[activeAiIndex].isAlive) {
							AiArray[activeAiIndex].actionNumberLeft--;
							AiArray[activeAiIndex].deck.selectNextCard();
							AiArray[activeAiIndex].deck.useSelectedCard();
						}
						// This break leaves the gameSpeed loop; the AI is done for this turn.
						if(AiArray[activeAiIndex].actionNumberLeft <= 0){
							aiTurnDelay = 23;
							break;
						}
						// Each remaining action gives the AI a fresh 3 moves.
						AiArray[activeAiIndex].moveNumberLeft = 3;
						AiArray[activeAiIndex].setDirection = true;
					}
				}
				break;
			}
			case 22: { // Free camera
				if (!camIsTraveling) {
					boolean buttonPressed = false;
					if (((keyState & 8) != 0) && !hud.isKeyBlocked()) {
						camSpeedX = 96;
						moveCamera(camSpeedX >> 3, 0);

						buttonPressed = true;
					}
					if (((keyState & 2) != 0) && !hud.isKeyBlocked()) {
						camSpeedX = -96;
						// Negating before and after the shift keeps the step at -12, matching +12.
						// Shifting the negative value directly rounds toward negative infinity:
						// -100 >> 3 is -13, not -12.
						moveCamera(-((-camSpeedX) >> 3), 0);
						buttonPressed = true;
					}
					if (((keyState & 4) != 0) && !hud.isKeyBlocked()) {
						camSpeedY = 96;
						moveCamera(0, camSpeedY >> 3);
						buttonPressed = true;
					}
					if (((keyState & 1) != 0) && !hud.isKeyBlocked()) {
						camSpeedY = -96;
						moveCamera(0, -((-camSpeedY) >> 3));
						buttonPressed = true;
					}

					if (!buttonPressed) {
						camSpeedX = 0;
						camSpeedY = 0;
					}
					camOffsetX = 0;
					camOffsetY = 0;

					if (((keyState & 0x40) != 0 || (keyState & 0x100) != 0)
							&& !hud.isKeyBlocked()) {
						// Returning to any state but 7 or 15 pans the camera back to the snake.
						if (subState != 7 && subState != 15) {
							forceRetarget = true;
							travelCameraInDirection(snake.posX,
									snake.posY, snake.facingDirection,
									20);

						}
						aiTurnDelay = subState;
					}
				}
				break;
			}
			case 23: { // Turn order processing
				// firstElement throws NoSuchElementException on an empty Vector, so activeActors
				// must hold at least one actor here. The head's currentCost is time that passes
				// for everyone: it is subtracted from the snake, from every AI and from the use
				// counter of the getEquipment(15) slot.
				GameBoardElement currentActor = (GameBoardElement) activeActors
						.firstElement();
				
				if (currentActor.currentCost > 0) {

					int costDelta = currentActor.currentCost;
					
					if ((alertPercent > 0)) {
						if (!checkAiSeeingSnake()) {
							// This only runs while no AI sees the snake. For example, alertPercent
							// 60 and a cost of 5 give 60 - 5 * 3 = 45; a result of 0 or less ends
							// the alert.
							alertCooldown = alertPercent - (costDelta * 3);
							if (alertCooldown <= 0) {
								setAlert(false);
							}
						}
					}
					snake.currentCost -= costDelta;

					int equipIndex = snake.getEquipment(15);
					int cardId = -1;
					if (equipIndex != -1) {
						cardId = snake.equipment[equipIndex];
					}
					if (cardId != -1) {
						snake.equipmentUses[equipIndex] -= costDelta;
						if (snake.equipmentUses[equipIndex] <= 0) {
							snake.equipmentUses[equipIndex] = 0;
							snake.removeEquipment(equipIndex);
						}
					}

					for (int i = 0; i < AiArray.length; i++) {
						AiArray[i].currentCost -= costDelta;
					}

					// On level 12 frameDelay counts down by the elapsed cost. At 0 or below the
					// board switches to state 28 and skips the rest of turn ordering.
					if(currentLevel == 12){frameDelay -= costDelta; if(frameDelay<=0){aiTurnDelay = 28; return;}}
				}

				// Moving the snake to the front once its cost has run out lets it act before any
				// AI whose cost also reached zero.
				if (snake.currentCost <= 0) {
					activeActors.removeElement(snake);
					activeActors.insertElementAt(snake, 0);
					currentActor = snake;
				}

				// When an AI heads the queue it draws 2 cards and takes its turn in state 20;
				// otherwise the snake's turn starts in state 5.
				if (!(currentActor instanceof Snake)) {

					GameAI nextActor = (GameAI) activeActors
							.firstElement();
					nextActor.deck.drawCards(2);
					nextActor.deck.selectNextCard();
					aiTurnDelay = 20;
				} else {
					aiTurnDelay = 5;
				}
				break;
			}
			case 24: { // Message display
				if (((keyState & 0x100) != 0 || (keyState & 0x10) != 0 || (keyState & 0x200) != 0)
						&& !hud.isKeyBlocked()) {
					aiTurnDelay = 7;
					hud.resetPreviewCost();
				}
				break;
			}
			case 25: { // Quit confirmation
				if ((keyState & 0x10) != 0
						|| (keyState & 0x200) != 0) {
					// Leaving the results after a level with alertCounter 0 still saves progress.
					// The advance rules are the same as in state 3, minus the gmgMode branch.
					if (subState == 18 && alertCounter == 0 && currentLevel < 17) {

						int mode = PSCanvas.demoMode;
						if (mode == 0) {
							currentLevel++;
							PSCanvas.completedLevel = currentLevel;
							if (currentLevel >= Constants.LEVELS.length) {
								PSCanvas.completedLevel = Constants.LEVELS.length - 1;
							}
						} else if (mode != 0 && currentLevel < 6) {
							currentLevel++;
							PSCanvas.completedLevel = currentLevel;
							if (currentLevel >= Constants.LEVELS.length) {
								PSCanvas.completedLevel = Constants.LEVELS.length - 1;
							}
						}
						PSCanvas.saveData();
						PSCanvas.resetCardPacksNumber();
					}
					if (PSCanvas.isUnlockElement
							&& PSCanvas.demoMode == 0) {
						PSCanvas.nextState = 6;
					} else if (PSCanvas.demoMode != 0) {
						aiTurnDelay = 29;
					} else {
						PSCanvas.nextState = 5;
					}
				} else if ((keyState & 0x100) != 0) {
					aiTurnDelay = subState;
				}
				break;
			}
			case 26: { // Timed pause
				menuTimer--;
				if (menuTimer <= 0) {
					aiTurnDelay = subState;
				}
				break;
			}
			case 27: { // Dialog
				if ((keyState & 0x10) != 0
						|| (keyState & 0x200) != 0) {

					hud.nextDialogText();
					if (hud.isDialogOver()) {
						aiTurnDelay = subState;
					}
					PSCanvas.keyClear();
				} else if ((keyState & 0x100) != 0) {
					hud.endDialog();
					aiTurnDelay = subState;
				}
				break;
			}
			case 28: { // Train collision
				// The train's row and columns come from lastPlayerX and lastPlayerY. For example,
				// 100 and 40 give row 12 and columns 5 and 7. hitByTrain limits each actor to one
				// hit of 150.
				int targetRow = lastPlayerY / 20 + 10;
				int trainColLeft = lastPlayerX / 20;
				int trainColRight = trainColLeft + 2;
				if (!snake.hitByTrain && snake.tileRow == targetRow && (snake.tileCol == trainColLeft || snake.tileCol == trainColRight)) {
					snake.setDamage(150, 0);
					snake.knockdown(4);
					snake.hitByTrain = true;
				}
				for (int i = 0; i < AiArray.length; i++) {
					if (AiArray[i].isAlive) {
						if (!AiArray[i].hitByTrain && AiArray[i].tileRow == targetRow && (AiArray[i].tileCol == trainColLeft || AiArray[i].tileCol == trainColRight)) {
							AiArray[i].setDamage(150, 0, -1);
							AiArray[i].knockdown(4, i);
							AiArray[i].hitByTrain = true;
						}
					}
				}
				if (advanceTurn())
					return;
				lastPlayerY += 20;

				centerCameraOn(lastPlayerX, lastPlayerY + 200);

				// The sweep moves 20 px per frame and ends past 200 + mapHeight * 20, so 30 rows
				// end beyond 800.
				if (lastPlayerY > 200 + mapHeight * 20) {
					aiTurnDelay = 23;
				}
				break;
			}
			case 29: { // Demo end screen
				if ((keyState & 0x100) != 0) {
					PSCanvas.nextState = 5;
				} else if ((keyState & 0x200) != 0
						&& PSCanvas.demoMode == 2) {
					try {
						// canBeDestroyed is set before leaving. notifyDestroyed is called again
						// after the catch whatever happens.
						PSCanvas.canBeDestroyed = true;
						((MIDlet) PSCanvas.midlet).platformRequest(PSCanvas.demoUrl);
						Thread.sleep(500);
						((MIDlet) PSCanvas.midlet).notifyDestroyed();
					} catch (Exception e) {}
					((MIDlet) PSCanvas.midlet).notifyDestroyed();
				}
				break;
			}
			}
		}

		// The camera advances once per frame on every path that does not return early.
		updateCameraTravel();
	}

}
