import java.util.Vector;

import javax.microedition.lcdui.Image;

public class GameBoard implements Constants, PSText {

    private Vector collectedItems;
    private String itemMessage;

    public static Snake snake;

    public static short camX = 0;
    public static short camY = 0;
    public static short displayStartX = 0;
    public static short displayStartY = 0;
    private static short displayWidth = 240;
    private static short displayHeight = 320;

    /**
     * Buffer size in 20-pixel tiles, with a spare tile on each axis: 240/20+2 = 14 wide, 320/20+2
     * = 18 high.
     */
    public static final int BUFFER_TILE_WIDTH = GameBoard.displayWidth / 20 + 2;
    public static final int BUFFER_TILE_HEIGHT = GameBoard.displayHeight / 20 + 2;

    public static Image boardImageBuffer = null;

    private int bufferOffsetX;
    private int bufferOffsetY;
    private int bufferRemainX;
    private int bufferRemainY;
    private short bufferOriginX;
    private short bufferOriginY;
    private short[][] camPath;

    public static boolean camIsTraveling = false;
    private static int animationTick = 0;

    public static int currentLevel = 0;

    /**
     * Ancho del nivel en tiles
     */
    public static int mapWidth = 0;

    /**
     * Largo del nivel en tiles
     */
    public static int mapHeight = 0;

    public static byte[][] tileLayer0 = null;
    public static byte[][] tileLayer1 = null;
    public static byte[][] tileLayer2 = null;
    public static byte[][] tileLayerZ = null;
    public static byte[][] boundMapData = null;

    private static boolean hidingActive = false;

    /**
     * Bandera de animación en una secuencia scripteada
     */
    public static boolean isScriptActive = false;

    int alertCounter;

    /**
     *arreglo con los personajes del nivel
     */
    public static GameAI[] AiArray;

    /**
     *arreglo con los objetos del nivel
     */
    public static GameBoardObject[] objectArray;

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
    private int cursorBobTimer;
    private int actionTimer;

    private Vector actionQueue;
    private int defaultDepth;

    private int subState;
    private int currentState;
    private int aiTurnDelay;

    private Vector activeActors;
    private GameBoardHud hud;
    private boolean hudDirty;

    /**
     * Porcentaje de la alerta mostrado; en cada cuadro se acerca a alertCooldown.
     */
    public static int alertPercent = 0;
    private static int alertCooldown = 0;

    private int loadProgress;
    private String currentMessage;
    private int lastPlayerX;
    private int lastPlayerY;
    private boolean boardHidden;
    private int[] cardValues;
    private int currentCard;
    private boolean hasAttackResolved;
    private int damageDealt;
    private int collectedTreasureCount;
    private static int alarmCount = 0;
    private int chargeTime;
    private int maxCharge;

    public void unloadLevel() {
    	// The hud and snake calls must come before those fields are nulled below.
    	this.hud.clearResult();
    	this.collectedItems = null;
        snake.deck.shuffleDeck();
		hud = null;
		actionQueue = null;
		tileLayer0 = null;
		tileLayer1 = null;
		tileLayer2 = null;
		tileLayerZ = null;
		boundMapData = null;
		this.snake = null;
		activeActors = null;
		// AiArray and objectArray must be non-null here; each slot is cleared before the array is
		// dropped.
		for(int i=0; i<AiArray.length; i++) {
			AiArray[i] = null;
		}
		AiArray = null;
		
		for(int i=0; i<objectArray.length; i++) {
			objectArray[i] = null;
		}
		objectArray = null;
		
		alertPercent = 0;
		alertCooldown = 0;
		camPath = null;
		camIsTraveling = false;
		// The buffer origin is set one full buffer width and height before tile 0.
		bufferOriginX = (short) -BUFFER_TILE_WIDTH;
		bufferOriginY = (short) -BUFFER_TILE_HEIGHT;
				
		damageDealt = 0;
		collectedTreasureCount = 0;
		alarmCount = 0;
		chargeTime = 0;
		loadProgress = 0;
		isScriptActive = false;
		boardHidden = true;
		// Runs after every level reference has been dropped.
		PSGraphics.Gc();
    }
    
    
    /**
     * Draws the board in layers: buffer, shadows, covered move cells, sprites, wall-covered move
     * cells, markers, then HUD. The do/while(false) blocks let a step end early with break.
     */
    public void updateDisplayGameboard(PSGraphics graphicsEngine) {
        // boardHidden is set by unloadLevel, so nothing is drawn between unloading and the next
        // load.
        if(boardHidden)
            return;
        // State 29 draws only the HUD.
        if( currentState==29 ) {
            this.hud.updateDisplayGameboardHud(graphicsEngine);
            return ;
        }
        if(hudDirty) {
            this.hud.updateDisplayGameboardHud(graphicsEngine);
            this.hudDirty = false;
        }
        do {
            // When aiTurnDelay is 27, only the HUD is drawn, with the full view clip.
            if( aiTurnDelay==27 ) {
                graphicsEngine.setClip(displayStartX, displayStartY, displayWidth, displayHeight);
                this.hud.updateDisplayGameboardHud(graphicsEngine);
                break;
            }

            // A negative camera means the view starts before the map's left or top edge. The clip
            // is shrunk to leave out that strip, which is filled black further down.
            if( camY < 0 && camX <0) {
            	graphicsEngine.setClip(displayStartX - camX, displayStartY - camY, displayWidth + camX , displayHeight + camY );
            }
            else if ( camX < 0){
            	graphicsEngine.setClip(displayStartX - camX, displayStartY, displayWidth + camX , displayHeight);
            }
            else if ( camY < 0){
            	graphicsEngine.setClip(displayStartX, displayStartY - camY, displayWidth , displayHeight + camY);
            }
            else {
            	graphicsEngine.setClip(displayStartX, displayStartY, displayWidth , displayHeight);
            }
            
            // The buffer is drawn four times at the offset and remainder positions, so its wrapped
            // quadrants together cover the whole view.
            graphicsEngine.drawImage(
            		boardImageBuffer, 
            		(-bufferOffsetX),
            		(-bufferOffsetY) );
            
            graphicsEngine.drawImage(
            		boardImageBuffer, 
            		(-bufferOffsetX),
            		(bufferRemainY) );
            
            graphicsEngine.drawImage(
            		boardImageBuffer, 
            		(bufferRemainX),
            		(-bufferOffsetY) );
            
            graphicsEngine.drawImage(
            		boardImageBuffer, 
            		(bufferRemainX),
            		(bufferRemainY) );
            
            graphicsEngine.setClip(displayStartX, displayStartY, displayWidth, displayHeight);
            
            if(camX<0) {
            	graphicsEngine.setColor(0); // negro
            	graphicsEngine.fillRect( displayStartX,  displayStartY, -camX, displayHeight);
            }
            if(camY<0) {
            	graphicsEngine.setColor(0); // negro
            	graphicsEngine.fillRect( displayStartX, displayStartY, displayWidth, -camY);
            }
            
            // Nivel 13: los tiles de tileLayer0 con indice >= 20 se dibujan encima del buffer
            do {
            	// Only level 13 redraws tileLayer0 tiles with an index of 20 or more over the
            	// buffer. Rows run from hudX to cardIndex and columns from hudY to maxCol, with
            	// each index checked against the map bounds.
            	if(currentLevel != 13) break;
            	
            	if( (animationTick+=10)>=Integer.MAX_VALUE)
            		animationTick=0;
            	
            	int pixelY=lastTileY; 
            	for(int i=hudX; i<=cardIndex; i++) {
            		int pixelX=lastTileX;
            		for(int j=hudY; j<=maxCol; j++) {
            			if( i>=0 && j>=0 && i<mapHeight && j<mapWidth
            					&& tileLayer0[i][j]!=-1 && tileLayer0[i][j]>=20 )
            				drawTile(graphicsEngine, tileLayer0[i][j], pixelX+offsetX, pixelY+offsetY );
            			pixelX+= 20;
            		}
            		pixelY+= 20;
            	}
            } while(false);
            
            // Shadows are drawn before any move cell or sprite.
            for(int loopIndex = 0; loopIndex < actionQueue.size(); loopIndex++) {
                ((GameBoardElement)actionQueue.elementAt(loopIndex)).displayShadow(graphicsEngine);
            }

            int baseCol;
            int baseRow;
            int boardRow;
            int boardCol;
            int drawX;
            int drawY;
            
            // Area de movimiento de snake, primera pasada: celdas no tapadas, antes de los sprites
            do {
                // Move cells appear in state 13, or in state 22 with subState 13.
                if( currentState!=13 && (currentState!=22 || subState!=13)  )
                    break;
                // Both origins subtract the row count of moveArray, rounded down to even, so the
                // grid is assumed square. Example: 5 rows and moveColStart 10 give 10 - 4 = 6.
                baseCol = snake.moveColStart - (   ( snake.moveArray.length>>1)<<1 );
                baseRow = snake.moveRowStart - (   ( snake.moveArray.length>>1)<<1 );

                graphicsEngine.setClip(displayStartX, displayStartY, displayWidth, displayHeight);
                
                /// Cada celda de snake.moveArray cubre 2x2 tiles
                for( int i =0; i< snake.moveArray.length; i++) {
                	for( int j =0; j<snake.moveArray[i].length; j++) {
                		if(snake.moveArray[i][j][0] <= -2) continue;
                		boardRow =  (i<<1) + snake.moveRowToBoundRow + 1;
                		boardCol = (j<<1) + snake.moveColToBoundCol;
                		
                		// offsetX and offsetY are taken out here and added back when drawing, so
                		// they cancel. With baseCol 6, j=1 and camX 0, the cell starts at (2+6)*20
                		// = 160.
                		drawX = ( (j<<1) + baseCol) * 20 - camX - offsetX;
                		drawY = ( (i<<1) + baseRow - 1) * 20 - camY - offsetY;
                		
                		if( (Snake.nextState==6 || Snake.nextState==7) && boardRow==snake.tileRow && boardCol==snake.tileCol )
                			graphicsEngine.setColor(0x0DEFF1);
                		else if( boardRow ==snake.moveInitialRow && boardCol==snake.moveInitialCol )
                			graphicsEngine.setColor(0xFFFFFF);
                		else if(snake.moveArray[i][j][0]==-1)
                			graphicsEngine.setColor(0x444444);
                		else
                			graphicsEngine.setColor(0xEEF10D);
                		
                		// Lower half of the cell (row boardRow). It is drawn in this first pass
                		// only when neither tileLayer2 (unless hidingActive) nor both tileLayer1
                		// tiles cover it. The clip is limited to that 40x20 strip.
                		do {
                			if( (tileLayer2[boardRow][boardCol]!=-1 && hidingActive==false) || (tileLayer1[boardRow][boardCol]!=-1 && tileLayer1[boardRow][boardCol+1]!=-1) )
                				break;
                			
                			int k=0;
                			// Two nested rectangles, inset by 3 and 4 pixels (33 then 31 wide),
                			// give a 2-pixel outline.
                			while( k<2 ) {
                				graphicsEngine.setClip(
                                		drawX+offsetX, 
                                		drawY + offsetY + 20,
                                		40,
                                		20);
                				
                				graphicsEngine.drawRect(
                						drawX + offsetX + 3+k,
                						drawY + offsetY + 3+k,
                						33 -k*2,
                						33 -k*2
                					);
                				k++;
                			}
                		} while(false);
                		
                		// Upper half of the cell (row boardRow-1), with the same cover test and
                		// the clip moved up 20 pixels.
                		do {
                			if( (tileLayer2[boardRow-1][boardCol]!=-1 && hidingActive==false) || (tileLayer1[boardRow-1][boardCol]!=-1 && tileLayer1[boardRow-1][boardCol+1]!=-1) )
                				break;
                			
                			int k=0;
                			while( k<2 ) {
                				graphicsEngine.setClip(
                                		drawX+offsetX, 
                                		drawY + offsetY,
                                		40,
                                		20);
                				
                				graphicsEngine.drawRect(
                						drawX+offsetX + 3+k,
                						drawY+offsetY + 3+k,
                						33-k*2,
                						33-k*2
                					);
                				k++;
                			}
                		} while(false);
                	}
                }
            }while(false);
            
            graphicsEngine.setClip(displayStartX, displayStartY, displayWidth, displayHeight);
            
            // objectArray[0] is inserted by depth again on every frame before the queue is drawn.
            if( objectArray[0]!=null ) {
                insertByDepth(objectArray[0]);
                refillDisplayQueue(objectArray[0]);
            }
            
            for( int loopIndex = 0; loopIndex < actionQueue.size(); loopIndex ++) {
                ((GameBoardElement) actionQueue.elementAt(loopIndex)).display(graphicsEngine);
            }
            
            // Segunda pasada: celdas tapadas por muros, encima de los sprites
            do {
            	if( currentState!=13 && (currentState!=22 || subState!=13) )
                    break;
            	
            	graphicsEngine.setClip(displayStartX, displayStartY, displayWidth, displayHeight);
                graphicsEngine.setStrokeStyle(1);
                baseCol = snake.moveColStart - ( ( snake.moveArray.length>>1)<<1 );
                baseRow = snake.moveRowStart - ( (snake.moveArray.length>>1)<<1 );
                
                for( int i =0; i< snake.moveArray.length; i++) {
                	for( int j =0; j<snake.moveArray[i].length; j++) {
                		if(snake.moveArray[i][j][0] <= -2) continue;
                		boardRow =  (i<<1) + snake.moveRowToBoundRow + 1;
                		boardCol = (j<<1) + snake.moveColToBoundCol;
                		
                		drawX = ( (j<<1) + baseCol) * 20 - camX - offsetX;
                		drawY = ( (i<<1) + baseRow - 1) * 20 - camY - offsetY;
                		
                		if( (Snake.nextState==6 || Snake.nextState==7) && boardRow==snake.tileRow && boardCol==snake.tileCol )
                			graphicsEngine.setColor(0x0DEFF1);
                		else if( boardRow ==snake.moveInitialRow && boardCol==snake.moveInitialCol )
                			graphicsEngine.setColor(0xFFFFFF);
                		else if(snake.moveArray[i][j][0]==-1)
                			graphicsEngine.setColor(0x444444);
                		else
                			graphicsEngine.setColor(0xEEF10D);
                		
                		// This condition is the exact negation of the first pass, so each
                		// half-cell is outlined once. Covered halves come after the sprites so
                		// they stay visible over the walls.
                		do {
                			if( (tileLayer2[boardRow][boardCol]==-1 || hidingActive) && (tileLayer1[boardRow][boardCol]==-1 || tileLayer1[boardRow][boardCol+1]==-1) )
                				break;
                			
                			int k=0;
                			while( k<2 ) {
                				graphicsEngine.setClip(
                                		drawX+offsetX, 
                                		drawY + offsetY + 20,
                                		40,
                                		20);
                				
                				graphicsEngine.drawRect(
                						drawX + offsetX + 3+k,
                						drawY + offsetY + 3+k,
                						33 -k*2,
                						33 -k*2
                					);
                				k++;
                			}
                		} while(false);
                		
                		do {
                			if( (tileLayer2[boardRow-1][boardCol]==-1 || hidingActive) && (tileLayer1[boardRow-1][boardCol]==-1 || tileLayer1[boardRow-1][boardCol+1]==-1) )
                				break;
                			
                			int k=0;
                			while( k<2 ) {
                				graphicsEngine.setClip(
                                		drawX+offsetX, 
                                		drawY + offsetY,
                                		40,
                                		20);
                				
                				graphicsEngine.drawRect(
                						drawX+offsetX + 3+k,
                						drawY+offsetY + 3+k,
                						33-k*2,
                						33-k*2
                					);
                				k++;
                			}
                		} while(false);
                	}
                }
                
                graphicsEngine.setStrokeStyle(0);
                
            }while(false);

            // Campo de vision de los enemigos visibles
            do {
            	if( currentState!=22 )  break;
        
                graphicsEngine.setClip(0, 0, 240, 320);
                graphicsEngine.setColor(0x5A43E8);
                graphicsEngine.setStrokeStyle(1);
                
                for( int i=0; i<AiArray.length; i++) {
                	// On level 17 only the first AI has its vision drawn.
                	if( currentLevel == 17 && i>0 )
                		break;
                	 
                	if( !AiArray[i].isAlive || AiArray[i].status==3 || AiArray[i].status==4 || AiArray[i].status==0) {
                		continue;
                	}
                	
                	// Culls AIs outside the visible band, widened per AI by its
                	// fillDisplayQueueOffset values. coinsCollected and bonusCount bound posX;
                	// kills and damageTaken bound posY.
                	if( AiArray[i].posX< coinsCollected -AiArray[i].fillDisplayQueueOffsetX1 || AiArray[i].posX>bonusCount+AiArray[i].fillDisplayQueueOffsetX2 ||    AiArray[i].posY< kills - AiArray[i].fillDisplayQueueOffsetY1  || AiArray[i].posY>damageTaken+AiArray[i].fillDisplayQueueOffsetY2 ) {
                		continue;
                	}
                	// currentVisionGrid holds (row, col) pairs, so j steps by 2; a row of -1 or
                	// less marks an unused pair. The 9x9 square spans x from col*20+16 to
                	// col*20+24, centred on the tile corner.
                	for( int j=0; j<AiArray[i].currentVisionGrid.length; j+=2 ) {
                		if( AiArray[i].currentVisionGrid[j]<=-1  )
                			continue;
                		
                		// The square is filled when the tile above or the tile to the right is
                		// empty in both tileLayer1 and tileLayer2, and only outlined otherwise.
                		if( (tileLayer1[ AiArray[i].currentVisionGrid[j]-1 ][ AiArray[i].currentVisionGrid[j+1]]==-1 &&  tileLayer2[ AiArray[i].currentVisionGrid[j]-1 ][ AiArray[i].currentVisionGrid[j+1]]==-1 ) || (tileLayer1[ AiArray[i].currentVisionGrid[j] ][ AiArray[i].currentVisionGrid[j+1]+1]==-1 && tileLayer2[ AiArray[i].currentVisionGrid[j] ][ AiArray[i].currentVisionGrid[j+1]+1]==-1 )) {
                			graphicsEngine.fillRect(
                					AiArray[i].currentVisionGrid[j+1] * 20 - camX + 20-4,
                					(AiArray[i].currentVisionGrid[j]-1) * 20 - camY + 20-4,
                					9,
                					9
                			);
                		}
                		else {
                			graphicsEngine.drawRect(
                					AiArray[i].currentVisionGrid[j+1] * 20 - camX + 20-4,
                					(AiArray[i].currentVisionGrid[j]-1) * 20 - camY + 20-4,
                					9,
                					9
                			);
                		}
                	}
                }
                
                graphicsEngine.setStrokeStyle(0);
            } while(false);
            
            do {
            	if( currentState!=12 || this.hasAttackResolved == true )
            		break;
                	graphicsEngine.setClip(0, 0, 240, 320);
                    graphicsEngine.setStrokeStyle(1);
                    
                    // cardValues uses the same (row, col) pair layout as the vision grid.
                    // currentCard is compared with the even pair index, and the colour is set
                    // before an unused pair is skipped.
                    for( int i=0; i<cardValues.length; i+=2) {
                    	if (i == currentCard)
                    		graphicsEngine.setColor(0xFF8000);
                    	else
                    		graphicsEngine.setColor(0xFF0000);
                    		
                    	if( cardValues[i]<=-1)
                    		continue;
                    	if( (tileLayer1[ cardValues[i]-1 ][ cardValues[i+1]]==-1 &&  tileLayer2[ cardValues[i]-1 ][ cardValues[i+1]]==-1 ) || (tileLayer1[ cardValues[i] ][ cardValues[i+1]+1]==-1 && tileLayer2[ cardValues[i] ][ cardValues[i+1]+1]==-1 )) {
                    		graphicsEngine.fillRect(
                    				cardValues[i+1] * 20 - camX + 20-4,
                    				(cardValues[i]-1) * 20 - camY + 20-4,
                    				9,
                    				9
                    		);
                    	}
                    	else {
                    		graphicsEngine.drawRect(
                    				cardValues[i+1] * 20 - camX + 20-4,
                    				(cardValues[i]-1) * 20 - camY + 20-4,
                    				9,
                    				9
                    		);
                    	}
                    }
                    graphicsEngine.setStrokeStyle(0);
            } while (false);
            
            do {
                /**
                 * Marca pulsante sobre los enemigos visibles que se pueden tomar como objetivo
                 */
            	if( currentState!=13 && currentState!=14 && currentState!=22)
            		break;
            	
            	graphicsEngine.setClip(0, 0,240, 320);
           	
            	// actionTimer runs 0,2,...,38, so the ring diameter 40 - actionTimer shrinks from
            	// 40 to 2 and then restarts. Only one of the pulse blocks advances it in a frame,
            	// because their states never overlap.
            	actionTimer += 2;
            	actionTimer %= 40;
            	
            	for(int i=0; i<AiArray.length; i++) {
            		if( !AiArray[i].isAlive || AiArray[i].posX<coinsCollected || AiArray[i].posX>bonusCount || AiArray[i].posY< kills || AiArray[i].posY>damageTaken || AiArray[i].isTargetable==false )
            			continue;
            		int j = 40 - actionTimer;
            		graphicsEngine.setColor(0xFF8000);
            		graphicsEngine.drawArc(
            				(AiArray[i].posX + 20 )- camX - (j>>1) ,
            				AiArray[i].posY  - camY - (j>>1) ,
            				(j) ,
            				(j) ,
            				0,
            				 360);
            		
            		graphicsEngine.fillArc(
            				AiArray[i].posX + 20 - camX - 5,
            				AiArray[i].posY - camY - 5,
            				10,
            				10,
            				0,
            				360
            			);
            	}
            	
            } while(false);
            
            do {
            /// Flechas de direccion alrededor de snake; la de facingDirection se resalta
            	if( currentState!=14 || Snake.currentState==2 || snake.isAnimated==true)
            		break;
            	
            	// Image 36 is a sheet of 4 columns by 2 rows. The column is the direction and the
            	// second row is the highlighted frame; each arrow is clipped to one frame, 15
            	// pixels from the cursor centre.
            	int cursorHeight = PSCanvas.imageHeight[36]/2;
            	int cursorWidth = PSCanvas.imageWidth[36]/4;
            	int cursorX =
            		snake.posX + 20 - cursorWidth/2 - camX ;
            	int heightOffset =
            		snake.posY - 25  - cursorHeight/2 - camY ;
            	
            	for(int direction=0; direction<4; direction++) {
            		int highlight=0;
            		// facingDirection is a bit mask: direction d matches when it equals 1<<d.
            		if( (1<<direction) == snake.facingDirection)
            			highlight=1;
            		switch(direction) {
            			case 0:
            				graphicsEngine.setClip( cursorX, heightOffset-0xf, cursorWidth, cursorHeight);
			    			graphicsEngine.drawImage(
			    					PSCanvas.imageArray[36],
			    			        cursorX,
			    			        heightOffset-0xf - (cursorHeight*highlight)
			    			);	
            			break;
            			case 1:
            				graphicsEngine.setClip(cursorX - 0xf, heightOffset, cursorWidth, cursorHeight);
            				graphicsEngine.drawImage(
			    					PSCanvas.imageArray[36],
			    			        cursorX - 0xf - (cursorWidth*direction),
			    			        heightOffset - (cursorHeight*highlight)
			    					);
            			break;
            			case 2:
            				graphicsEngine.setClip(cursorX, heightOffset+0xf, cursorWidth, cursorHeight);
			    			graphicsEngine.drawImage(
			    					PSCanvas.imageArray[36],
			    			        cursorX - (cursorWidth*direction),
			    			        heightOffset + 0xf - (cursorHeight*highlight)
			    			);
            			break;
            			case 3:
            				graphicsEngine.setClip(cursorX+0xf,heightOffset, cursorWidth, cursorHeight);
            				graphicsEngine.drawImage(
			    					PSCanvas.imageArray[36],
			    			        cursorX+0xf -(cursorWidth*direction),
			    			        heightOffset - (cursorHeight*highlight)
			    			);
            			break;
            			default:
            			break;
            		}
            	}
            	
            } while(false);
            
            do {
            /// Cursor sobre el objetivo actual del ataque (objeto o AI)
            	if( currentState!=11 || snake.hasFinishedAttack )
            	{
            		// hud.isAttack is rewritten every frame, so it is true only while the attack
            		// cursor is being shown.
            		hud.isAttack = false;
            		break;
            	}
            	hud.isAttack = true;
            	actionTimer += 2;
            	actionTimer %= 40;
            	
            	int k=actionTimer;
            	k = 40 - k;
            	
            	graphicsEngine.setClip(0, 0, 240, 320);
	            graphicsEngine.setColor(0xFF8000);
	            
	            int targetX;
	            int targetY;
				// The target comes from objectArray through targetObjectList, or from AiArray
				// through targetList, both indexed by currentTarget.
				if( snake.isTargetingObject == true) {
					targetX = objectArray[ snake.targetObjectList[ snake.currentTarget] ].posX; 
					targetY = objectArray[ snake.targetObjectList[ snake.currentTarget] ].posY; 
				}else {
					targetX = AiArray[ snake.targetList[ snake.currentTarget] ].posX;
					targetY = AiArray[ snake.targetList[ snake.currentTarget] ].posY;
				}
				graphicsEngine.fillArc(
						targetX + 20 - camX - 5,
						targetY - camY - 5,
						10,
						10,
						0,360
				);
				graphicsEngine.drawArc(
						targetX + 20 - camX - (k>>1),
						targetY - camY - (k>>1),
						k,
						k,
						0, 360
				);		
            } while (false);
            
            do {
                // Image 34 is shown at the last player position on level 12 in state 28.
                if( currentLevel==12 && currentState==28) {
                	int k = lastPlayerX - camX;
                	int l = lastPlayerY - camY;
                	
                	graphicsEngine.setClip(k, l, PSCanvas.imageWidth[34], PSCanvas.imageHeight[34]);
                	graphicsEngine.drawImage(PSCanvas.imageArray[34], k, l);
                }
                
                for(int i=0; i<AiArray.length; i++) {
                	if(AiArray[i].isAlive==false) 
                		continue;
                	int k=  AiArray[i].posX + 10 - camX;
                	int l=  AiArray[i].posY - 30 - PSCanvas.imageHeight[29] - camY;
                	
                	if( AiArray[i].alertDisplay==true ) {
                    	if(AiArray[i].isAlerted) {
                    		// Image 29 has two halves. An alerted AI shifts the image left by half
                    		// a width so the right half shows; caution shows the left half.
                    		graphicsEngine.setClip(k, l, PSCanvas.imageWidth[29]/2, PSCanvas.imageHeight[29]);
                            graphicsEngine.drawImage(
                    			PSCanvas.imageArray[29],
                    			k -  (PSCanvas.imageWidth[29]/2),
                    			l
                    		);
                		}
                		else if ( AiArray[i].isCaution  ) {
                			graphicsEngine.setClip(k, l, PSCanvas.imageWidth[29]/2, PSCanvas.imageHeight[29]);
                            graphicsEngine.drawImage(
                    			PSCanvas.imageArray[29],
                    			k,
                    			l
                    		);
                		}
                    }
                	k+= 10;
                	l=  AiArray[i].posY - 30 - PSCanvas.imageHeight[30] - camY;
                	
                	// Image 30 holds 5 frames and status selects one; -1 draws nothing.
                	if( AiArray[i].status!=-1) {
                		graphicsEngine.setClip(k, l, PSCanvas.imageWidth[30]/5, PSCanvas.imageHeight[30]);
	            		graphicsEngine.drawImage(
			    			PSCanvas.imageArray[30],
			    			k - ( (PSCanvas.imageWidth[30]/5) * AiArray[i].status),
			    			l
			    		);
                	}
                	// Damage text rises 1 pixel per frame for 40 frames. A negative value uses
                	// font 13 and prints its absolute value; any other value uses font 14.
                	if( AiArray[i].damagePrintDuration<40) {
                		PSCanvas.fontEngine.setSpacing(1);
                		if( AiArray[i].damageToPrint<0)
                			PSCanvas.fontEngine.drawFont(
            					graphicsEngine,
            					13,
            					Integer.toString(-AiArray[i].damageToPrint),
        						AiArray[i].posX - camX, 
        						AiArray[i].posY - camY - AiArray[i].damagePrintDuration,
        						41
            				);
                		else 
                			PSCanvas.fontEngine.drawFont(
                					graphicsEngine,
                					14,
                					Integer.toString(AiArray[i].damageToPrint),
            						AiArray[i].posX - camX, 
            						AiArray[i].posY - camY - AiArray[i].damagePrintDuration,
            						41
                				);
                		PSCanvas.fontEngine.resetSpacing();
                		AiArray[i].damagePrintDuration++;
                	}
                }
                
                if(snake.damagePrintDuration<40) {
            		PSCanvas.fontEngine.setSpacing(1);
            		if( snake.damageToPrint<0)
            			PSCanvas.fontEngine.drawFont(
        					graphicsEngine,
        					13,
        					Integer.toString(-snake.damageToPrint),
    						snake.posX - camX, 
    						snake.posY - camY - snake.damagePrintDuration,
    						41
        				);
            		else 
            			PSCanvas.fontEngine.drawFont(
            					graphicsEngine,
            					14,
            					Integer.toString(snake.damageToPrint),
        						snake.posX - camX, 
        						snake.posY - camY - snake.damagePrintDuration,
        						41
            				);
            		PSCanvas.fontEngine.resetSpacing();
            		snake.damagePrintDuration++;
            	}
                
                if( maxCharge<40) {
                	PSCanvas.fontEngine.setSpacing(1);
                	int anchor = 37;
                	// The anchor changes at x = 120, half the 240-pixel screen, depending on which
                	// side snake is on.
                	if( snake.posX - camX < 120)
                		anchor = 35;
                	PSCanvas.fontEngine.drawFont(
                			graphicsEngine,
                			7,
            				itemMessage,
            				snake.posX  - camX,
            				snake.posY  - camY - maxCharge,
            				anchor 
            		);
                	PSCanvas.fontEngine.resetSpacing();
                	maxCharge++;
                }
                
                // Icono que sube y baja sobre snake cuando esta detras de tileLayer1
                if(  tileLayer1[snake.tileRow][snake.tileCol]!=-1 && tileLayer1[snake.tileRow][snake.tileCol+1]!=-1  && actionQueue.contains(snake) ) {
                	int iconHeight= PSCanvas.imageHeight[31];
                	int iconWidth= PSCanvas.imageWidth[31];
                	int k =  snake.posX + 20 - (iconWidth/2) - camX;
                	int l =  snake.posY - 30 - (iconHeight) - camY;
                	
                	int j;
                	// Folds cursorBobTimer%16 into a triangle 0..8..0 and halves it, giving a 0-4
                	// pixel bob. Example: 12 becomes 16-12 = 4, then 2.
                	if( (j=cursorBobTimer%16) >8) {
        				j = 16 - j;
        			}
                	j = j /2;
        			
                	graphicsEngine.setClip( k , l-j , iconWidth , iconHeight );
                	graphicsEngine.drawImage(
                			PSCanvas.imageArray[31],
	    			        k,
	    			        l-j
	    			);	
                }
            }while(false);

            if( currentState==7) {
                hud.displayCardsOn();
            }
            this.hud.updateDisplayGameboardHud(graphicsEngine);
            // alertPercent moves one step per frame toward alertCooldown. Once it reaches 0 this
            // block no longer runs.
            if(alertPercent>0) {
            	if( alertPercent > alertCooldown)
            		alertPercent--;
            	else if ( alertPercent < alertCooldown)
            		alertPercent++;
            	hud.displayAlert(alertPercent);
            }
            
            if(currentState==26) {
            	hud.displayMessageBar(currentMessage);
            }
        } while(false);
    }
    
    
    /**
     * Keeps actionQueue sorted by ascending posZ, so later entries are drawn over earlier ones. An
     * actor whose posZ equals an existing entry's goes in front of that entry. An actor at or
     * below defaultDepth takes the fast path to index 0 and lowers defaultDepth to its own depth.
     */
    private void insertByDepth(GameBoardElement actor) {
        int depth;
        if ((depth = actor.posZ) <= defaultDepth) {
            actionQueue.insertElementAt(actor, 0);
            defaultDepth = depth;
            return;
        }
        
        int j;
        for (j = 0; j < actionQueue.size(); j++) {
            if (depth <= ((GameBoardElement) actionQueue.elementAt(j)).posZ) {
                actionQueue.insertElementAt(actor, j);
                break;
            }
        }

        // After an insert the queue has grown, so j can equal size() only when the loop found no
        // deeper entry; the actor then goes to the end.
        if (j == actionQueue.size()) {
            actionQueue.addElement(actor);
        }
    }
}
