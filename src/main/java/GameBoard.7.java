import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

/**
 * Most level state (map, snake, AIs, objects, script) is static, so every instance works on the
 * same level.
 */
public class GameBoard implements Constants, PSText
{
    private final byte[][][] levelMaps;
    private final byte[][] spawnData;
    private final int[] experienceThresholds;
    private Vector collectedItems;
    private final int[][][] guardRoutes;
    public static Snake snake;
    private boolean hasPendingAction;
    private int tickCount;
    public static int currentLevel = 0;
    public static int mapWidth = 0;
    public static int mapHeight = 0;
    /**
     * Indexed [row][col]. Bits 0x01, 0x02, 0x04 and 0x08 are side walls read by aStarSearch, and
     * 0x10 marks a tile holding an AI.
     */
    public static byte[][] boundMapData = null;
    /**
     * One row per script entry; the first cell of row 0 also holds the special start mode.
     */
    public static int[][] scriptArray;
    private int scriptIndex;
    public static boolean isScriptActive = false;
    int stepCounter;
    public static GameAI[] AiArray;
    public static GameBoardObject[] objectArray;
    private int currentState;
    private int aiTurnDelay;
    private int previousState;
    private Vector activeActors;
    private GameBoardHud hud;
    public static int alertPercent = 0;
    private int loadProgress;
    private String currentMessage;
    private int curveDepth;
    private int[][] curvePoints;
    private int curvePointCount;
    private int[][] cameraPoints;
    private int damageDealt;
    private int collectedTreasureCount;
    private static int alarmCount = 0;
    private int chargeTime;
    private boolean isBonusTriggered;

    /**
     * Contains the best route to get from one point to another. Each pair
     * of indexes each represent a different point along this 'best' path.
     * Figures out the least costly path between (startRow,startCol) and (goalRow,goalCol).
     * @return int 2d array indicating the points along the route, goal first,
     * or null if no route could be found.
     */
    public static int[][] aStarSearch(int startRow, int startCol, int goalRow,
            int goalCol, boolean include_snake)
    {

        Hashtable youngTree = new Hashtable(); // children; nodes pending exploration
        Hashtable matureTree = new Hashtable(); // parents; nodes already expanded
        Node currentNode = new Node(); // node we want to expand
        Node newNode; // node generated when expanding currentNode
        Node goalNode = new Node(); // target node, which leads to final solution
        int child = 0; // key for the child

        // set up the goal and the starting spot
        currentNode.tileCol = startCol;
        currentNode.tileRow = startRow;
        goalNode.tileCol += goalCol;
        goalNode.tileRow = goalRow;
        currentNode.costFromStart = 0;
        currentNode.costToGoal = manhattanDistance(startRow, startCol, goalRow, goalCol);
        // Start equal to goal returns null, the same result as an unreachable goal, so callers
        // cannot tell the two apart.
        if (currentNode.costToGoal == 0) {
            return null;  // Special case: start is end of path.
        }
        currentNode.parent = null;
        currentNode.setTotalCost();

        //  put the starting node in the young tree
        youngTree.put( new Integer((currentNode.tileRow<<8)+(currentNode.tileCol)), currentNode );

        // loop until the youngTree is empty (path not found) or goal
        // is found, in which case we return out of the search loop
        while ( !youngTree.isEmpty() )
        {
            // find the lowest cost node on the youngTree to expand next
            int lowest_total = 10000;
            // Linear scan of the open set. On equal totals the first one enumerated wins, and
            // Hashtable order is not specified.
            for ( Enumeration e = youngTree.elements(); e.hasMoreElements(); )
            {
                Node obj;
                obj = (Node) e.nextElement();
                if ( obj.totalCost < lowest_total )
                {
                    lowest_total = obj.totalCost;
                    // Keys pack the tile as (row<<8)+col: row 3, col 10 gives 778. Two tiles share
                    // a key only if a column reaches 256.
                    child = (obj.tileRow<<8)+(obj.tileCol);
                }

            }

            //move the node to be expanded from the youngTree to the matureTree
            Integer key = new Integer(child);
            currentNode = (Node) youngTree.get(key);
            youngTree.remove(key);
            matureTree.put(key, currentNode);

            // if the goal has been reached, we're DONE
            if ( (currentNode.tileCol == goalNode.tileCol) &&
                    (currentNode.tileRow == goalNode.tileRow) )
            {
                //the path has been found; return it
                int[][] finalpath = new int[currentNode.costFromStart>>1][2];
                // Each step adds 2 to costFromStart, so halving it gives the step count. A 3-step
                // route has cost 6 and yields 3 entries, goal first, found by walking parents
                // back; the start tile is left out.
                for ( int i=0; i < finalpath.length; i++ ) {
                    //set the first row's 'row' to the current row in the path;
                    //repeat for the column, and repeat i times for each node in the path
                    finalpath[i][0] = currentNode.tileRow;
                    finalpath[i][1] = currentNode.tileCol;

                    //move to the next node
                    currentNode = currentNode.parent;
                }

                //return the resulting optimal path
                return finalpath;
            }

            //check each direction for this node.
            //EXPAND the node in every direction possible.
            for ( int direction=0; direction<4; direction++ )
            {
                // use this variable to indicate that a child doesn't
                // need to be considered due to a wall or the map edge
                boolean no_go = false;
                boolean moveAI = false;
                child = 0;

                // create a new node ... say that this is the child we
                // we are considering from this parent
                newNode = new Node();
                newNode.tileCol = currentNode.tileCol;
                newNode.tileRow = currentNode.tileRow;

                // adjust the child's position (move to next node) according
                // to the direction we are considering
                switch( direction )
                {
                    // Moves go two map cells at a time. The wall bit tested differs by side: left
                    // and down test the current cell (0x02, 0x04), while right and up test the
                    // neighbouring cell one column or row over (0x08, 0x01).
                    case 0: //LEFT
                        if( newNode.tileCol - 2 < 0 ||
                                (boundMapData[newNode.tileRow][newNode.tileCol] & 0x02) != 0 )no_go = true;
                        else if( newNode.tileCol - 2 >= 0
                                && (boundMapData[newNode.tileRow][newNode.tileCol - 2] & 0x10) != 0 ) moveAI = true;
                        newNode.tileCol -= 2;
                        break;
                    case 1: //RIGHT
                        if( newNode.tileCol + 1 >= mapWidth ||
                                (boundMapData[newNode.tileRow][newNode.tileCol+1] & 0x08) != 0 )no_go = true;
                        else if( newNode.tileCol +2<mapWidth
                                && (boundMapData[newNode.tileRow][newNode.tileCol + 2] & 0x10) != 0 ) moveAI = true;
                        newNode.tileCol += 2;
                        break;
                    case 2: //DOWN
                        if( newNode.tileRow + 2 >= mapHeight ||
                                (boundMapData[newNode.tileRow][newNode.tileCol] & 0x04)!=0 )no_go = true;
                        else if( newNode.tileRow+2<mapHeight
                                && (boundMapData[newNode.tileRow + 2][newNode.tileCol] & 0x10) != 0 ) moveAI = true;
                        newNode.tileRow += 2;
                        break;
                    case 3: //UP
                        if( newNode.tileRow - 1 < 0 ||
                                (boundMapData[newNode.tileRow-1][newNode.tileCol] & 0x01)!=0 )no_go = true;
                        else if( newNode.tileRow-2 >= 0
                                && (boundMapData[newNode.tileRow - 2][newNode.tileCol] & 0x10) != 0 ) moveAI = true;
                        newNode.tileRow -= 2;
                        break;

                    default:
                        break;
                }

                // when asked to, treat the snake's tile as blocked
                if ((include_snake==true)&&(newNode.tileCol == snake.tileCol)&&(newNode.tileRow == snake.tileRow)) {
                    // The snake's tile is blocked only when include_snake is true; otherwise
                    // routes may pass through it.
                    no_go = true;
                }

                // an AI stands on the next tile: if it follows a path, make it move on
                if ( moveAI==true )
                {
                    // A 0x10 bit on the destination marks an AI there, and that tile is never
                    // expanded. An AI found on it that is partway along a path (currentPathPoint
                    // above 0) gets forceMove set, so a search changes AiArray as a side effect.
                    for ( int p=0; p<AiArray.length; p++ )
                    {
                        if ( AiArray[p].tileRow==newNode.tileRow
                                && AiArray[p].tileCol==newNode.tileCol )
                        {
                            if ( AiArray[p].currentPathPoint<=0 ) ;
                            else AiArray[p].forceMove = true;
                            break;
                        }
                    }
                }

                // never consider expanding a node that is blocked or
                // occupied by an AI
                if ( (no_go==false)&&(moveAI==false) )
                {
                    Integer newkey = new Integer((newNode.tileRow<<8)+(newNode.tileCol));
                    // Expanded nodes are never reopened, so a cheaper route found later to a
                    // mature tile is ignored.
                    if ( !matureTree.containsKey(newkey) ) // if its not an mature child...
                    {
                        //calculate the child's "h" (estimated cost to the goal)
                        int Tcost = manhattanDistance(newNode.tileRow, newNode.tileCol,
                                goalNode.tileRow, goalNode.tileCol);

                        //put the child's cost and parent values in the child
                        newNode.costFromStart += (currentNode.costFromStart+2);
                        newNode.costToGoal = Tcost;
                        newNode.parent = currentNode;
                        newNode.setTotalCost(); // incorporate both costs
                                                // into the total cost

                        //search for the new child in the young
                        // tree; if it isn't there, then add it
                        Node tempNode;
                        // A queued tile is replaced only by a strictly lower costFromStart; on a
                        // tie the node already queued stays.
                        tempNode = (Node) youngTree.get(newkey);
                        if ( tempNode == null )
                        {
                            youngTree.put(newkey,newNode);
                        }

                        else
                        {
                            // It is there, so if the new child is
                            // cheaper than the one already in the
                            // youngTree, replace the latter with the
                            // former.
                            if ( newNode.costFromStart < tempNode.costFromStart )
                            {
                                youngTree.remove(newkey);
                                youngTree.put(newkey, newNode);
                            }
                        }
                    }
                }
            }
        }

        //function will only be here if it could not find a path
        return null;
    }

    public static int getRandom(int from, int to)
    {
       // The result lies in from..to inclusive: getRandom(3, 5) is 3 plus a remainder of 3, so 3,
       // 4 or 5. A new Random is built on every call.
       return from+Math.abs( new Random().nextInt() ) % ((to+1)-from);
    }

    //Determines the points along a bezier curve.  Subdivides the curve
    // into 2^subdiv_level segments and stores the first point of each
    // segment in the 'curvePoints' array
    private void subdivideCurve( int[][] cPoints, int subdiv_level )
    {
        // Any exception, such as curvePoints running out of rows, is printed and ends only that
        // branch; curvePointCount keeps whatever was written.
        try
        {
            // Each level halves the curve, so depth d writes 2^d points, the first point of each
            // segment. curvePoints needs those rows plus one for the end point that setCurvePath
            // adds: depth 4 gives 16 + 1 = 17, the size advanceProjectile assumes.
            if (subdiv_level <= 0)
            {
                //We have subdivided the initial curve into a couple tiny
                // straight line segments.  Add the first point of this
                // segment and return.
                curvePoints[curvePointCount][0] = cPoints[0][0];
                curvePoints[curvePointCount][1] = cPoints[0][1];
                curvePointCount++;
                return;
            }

            //2 subcurves will be created from the curve represented by cPoints.
            int[][] subcurve1 = new int[4][2];      //left sub-curve
            int[][] subcurve2 = new int[4][2];      //right sub-curve

            //set the control points of the subcurves
            subcurve1[0][0] = cPoints[0][0];
            subcurve1[0][1] = cPoints[0][1];
            subcurve1[1][0] = (cPoints[0][0] + cPoints[1][0]) / 2;
            subcurve1[1][1] = (cPoints[0][1] + cPoints[1][1]) / 2;
            subcurve1[2][0] =
            (cPoints[0][0] + 2 * cPoints[1][0] + cPoints[2][0]) / 4;
            subcurve1[2][1] =
            (cPoints[0][1] + 2 * cPoints[1][1] + cPoints[2][1]) / 4;
            subcurve1[3][0] =
            (cPoints[0][0] + 3 * cPoints[1][0] + 3 * cPoints[2][0] + cPoints[3][0]) / 8;
            subcurve1[3][1] =
            (cPoints[0][1] + 3 * cPoints[1][1] + 3 * cPoints[2][1] + cPoints[3][1]) / 8;

            // The right half starts where the left one ends, so both share the curve's midpoint.
            subcurve2[0][0] = subcurve1[3][0];
            subcurve2[0][1] = subcurve1[3][1];
            subcurve2[1][0] =
            (cPoints[1][0] + 2 * cPoints[2][0] + cPoints[3][0]) / 4;
            subcurve2[1][1] =
            (cPoints[1][1] + 2 * cPoints[2][1] + cPoints[3][1]) / 4;
            subcurve2[2][0] = (cPoints[2][0] + cPoints[3][0]) / 2;
            subcurve2[2][1] = (cPoints[2][1] + cPoints[3][1]) / 2;
            subcurve2[3][0] = cPoints[3][0];
            subcurve2[3][1] = cPoints[3][1];

            //Now subdivide each sub-curve.
            subdivideCurve(subcurve1,subdiv_level-1);
            subdivideCurve(subcurve2,subdiv_level-1);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    // Sets up an array representing a bezier curve for a projectile from
    // the start coords to the end coords, raised by 'height'.  The points
    // are found by recursive subdivision of the curve.

    private void setCurvePath( int startx, int starty, int endx, int endy,
            int height, int direction )
    {
        //the end points of the curve
        cameraPoints[0][0] = startx;
        cameraPoints[0][1] = starty;
        cameraPoints[3][0] = endx;
        cameraPoints[3][1] = endy;

        // shift the start point according to the direction
        switch ( direction )
        {
            case 1: // north
                cameraPoints[0][1] -= 20;
                break;
            case 4: // south
                cameraPoints[0][1] += 20;
                break;
            case 8: // east
                cameraPoints[0][0] += 20;
                break;
            case 2: // west
                cameraPoints[0][0] -= 20;
                break;
            case 9: // north-east
                cameraPoints[0][0] += 20;
                cameraPoints[0][1] -= 20;
                break;
            case 3: // north-west
                cameraPoints[0][0] -= 20;
                cameraPoints[0][1] -= 20;
                break;
            case 12: // south-east
                cameraPoints[0][0] += 20;
                cameraPoints[0][1] += 20;
                break;
            case 6: // south-west
                cameraPoints[0][0] -= 20;
                cameraPoints[0][1] += 20;
                break;

        }

        // Set the adjusted control points of the 'cameraPoints' curve.
        if ( cameraPoints[3][0] > cameraPoints[0][0] )
        {
            // The inner controls sit at one and two thirds of the straight line. Subtraction binds
            // tighter than <<1, so the second is 2*(end-start)/3: from x 0 to 90 gives 30 and 60.
            cameraPoints[1][0] =
            cameraPoints[0][0] + (cameraPoints[3][0] - cameraPoints[0][0]) / 3;
            cameraPoints[2][0] =
            cameraPoints[0][0] + (cameraPoints[3][0] - cameraPoints[0][0]<<1) / 3;
        }
        else if ( cameraPoints[3][0] < cameraPoints[0][0] )
        {
            cameraPoints[1][0] =
            cameraPoints[0][0] - (cameraPoints[0][0] - cameraPoints[3][0]) / 3;
            cameraPoints[2][0] =
            cameraPoints[0][0] - (cameraPoints[0][0] - cameraPoints[3][0]<<1) / 3;
        }
        else
        {
            cameraPoints[1][0] = cameraPoints[0][0];
            cameraPoints[2][0] = cameraPoints[0][0];
        }
        if ( cameraPoints[3][1] > cameraPoints[0][1] )
        {
            // Both inner y controls have height subtracted, pulling the arc toward smaller y;
            // equal start and end y still get this lift.
            cameraPoints[1][1] =
            cameraPoints[0][1] +
            (cameraPoints[3][1] - cameraPoints[0][1]) / 3 - height;
            cameraPoints[2][1] =
            cameraPoints[0][1] +
            (cameraPoints[3][1] - cameraPoints[0][1]<<1) / 3 - height;
        }
        else if ( cameraPoints[3][1] < cameraPoints[0][1] )
        {
            cameraPoints[1][1] =
            cameraPoints[0][1] -
            (cameraPoints[0][1] - cameraPoints[3][1]) / 3 - height;
            cameraPoints[2][1] =
            cameraPoints[0][1] -
            (cameraPoints[0][1] - cameraPoints[3][1]<<1) / 3 - height;
        }
        else
        {
            cameraPoints[1][1] = cameraPoints[0][1] - height;
            cameraPoints[2][1] = cameraPoints[0][1] - height;
        }

        // Determine and store the points in curvePoints that make up
        // our nice bezier curve for the movement of the projectile.
        curvePointCount = 0;
        // Subdivision leaves curvePointCount at 2^curveDepth, so the end point lands in the row
        // right after the subdivided points.
        subdivideCurve(cameraPoints, curveDepth);
        curvePoints[curvePointCount][0] = cameraPoints[3][0];
        curvePoints[curvePointCount][1] = cameraPoints[3][1];
    }

    //Sets up the array for a new projectile.
    //The first x,y coordinates of the path are set as well
    private void spawnProjectile( int tilerow, int tilecol,
            int nxt_row, int nxt_col,boolean explosive_behaviour )
    {
        int i=0;

        // Every projectile lives in objectArray[0] and replaces whatever was there.
        if ( explosive_behaviour==false )
        {
            // Since this is a whole new projectile, setup a new array.
            objectArray[0] = new GameBoardObject(nxt_row, nxt_col,
                    25);
        }
        else
        {
            // check out the direction the original missile traveled
            i = computeFullDirection( tilerow,tilecol, nxt_row,nxt_col,0 );
            objectArray[0] = new GameBoardObject(nxt_row, nxt_col,
                    27);
            // Explosive shots use image 27 with two frames per direction (0, 2 up to 14, clockwise
            // from north). advanceProjectile flips between each even frame and the odd one after
            // it.
            switch( i )
            {
                case 1: // north
                    objectArray[0].setCurrentFrameNumber(0);
                    break;
                case 9: // north-east
                    objectArray[0].setCurrentFrameNumber(2);
                    break;
                case 8: // east
                    objectArray[0].setCurrentFrameNumber(4);
                    break;
                case 12: // south-east
                    objectArray[0].setCurrentFrameNumber(6);
                    break;
                case 4: // south
                    objectArray[0].setCurrentFrameNumber(8);
                    break;
                case 6: // south-west
                    objectArray[0].setCurrentFrameNumber(10);
                    break;
                case 2: // west
                    objectArray[0].setCurrentFrameNumber(12);
                    break;
                case 3: // north-west
                    objectArray[0].setCurrentFrameNumber(14);
                    break;
                default: break;
            }
        }

        //initialize the starting position variables. The projectile is now "born"
        objectArray[0].posX = cameraPoints[0][0];
        // The position starts at cameraPoints[0], so setCurvePath must run before this.
        objectArray[0].posY = cameraPoints[0][1];
        objectArray[0].posZ = objectArray[0].posY;
        // advanceProjectile increments before reading, so the first move uses curvePoints[1];
        // point 0 is the start set here.
        curvePointCount=0;
    }

    //Advances the projectile along its course by resetting the upperleft
    // x,y coordinates of its path and changing its frame animation
    private void advanceProjectile( int force )
    {
        // Pre-increment: counts 1 to length-1 move along the curve, and past the end the landing
        // branch runs on every call.
        curvePointCount++;
        if (curvePointCount < curvePoints.length)
        {
            // the projectile or falling rubble is still in midair, so
            // change its x and y coords according to the next point
            // in its curve.
            objectArray[0].posX = curvePoints[curvePointCount][0];
            objectArray[0].posY = curvePoints[curvePointCount][1];
            // posZ moves in a straight line from the y of point 0 to the y of point 16 in 17 equal
            // steps: from y 100 to 134 it adds 2 per step. This needs at least 17 points.
            objectArray[0].posZ = curvePoints[0][1] +
                    (( curvePoints[16][1]-curvePoints[0][1] ) / 17 )
                    * curvePointCount; // proportionate amount to move up/down

            // Image 25 turns through frames 0 to 3 and back, symmetric around the middle of the
            // 17-point arc.
            if ( objectArray[0].imageId == 25 )
            {
                //Set the current frame to the proper frame of rotation depending
                // on where on the curve the projectile is.
                if ( (curvePointCount>=0  && curvePointCount<=1 )
                        || (curvePointCount>=15 && curvePointCount<=16) )
                {
                    //The 1st 2, and last two points.
                    objectArray[0].setCurrentFrameNumber(0);
                }
                else if ( (curvePointCount>=2 && curvePointCount<=3 )
                        || (curvePointCount>=13 && curvePointCount<=14) )
                {
                    //The 3rd and 4th, and 14th and 15th points.
                    objectArray[0].setCurrentFrameNumber(1);
                }
                else if ( (curvePointCount>=4 && curvePointCount<=6 )
                        || (curvePointCount>=10 && curvePointCount<=12) )
                {
                    //5th,6th, and 7th, and 11th, 12th, and 13th points.
                    objectArray[0].setCurrentFrameNumber(2);
                }
                else if ( (curvePointCount>=7&&curvePointCount<=9) )
                {
                    //points 8 to 10 of the curve.
                    objectArray[0].setCurrentFrameNumber(3);
                }
            }
            else
            {
                //its falling rubble
                if ( objectArray[0].currentFrameNumber%2==0 )
                {
                    objectArray[0].currentFrameNumber++;
                }
                else
                {
                    objectArray[0].currentFrameNumber--;
                }
            }
        }
        else
        {
            // the projectile has landed: blow it up, and remove it once
            // its explosion is over
            if ( objectArray[0].isAlive
                    && objectArray[0].isExploding==false )
            {
                // The first call after landing explodes the projectile once and deals blast
                // damage; later calls wait for isAlive to become false and then clear slot 0.
                objectArray[0].explode();
                applyBlastDamage( objectArray[0].tileRow, objectArray[0].tileCol,
                        1, objectArray[0].objectDamage, force );
                PSCanvas.soundManager.play( 0, 9,
                        0 );
                PSCanvas.setVibration(200);
            }

            else if ( objectArray[0].isAlive==false ) objectArray[0] = null;
        }
    }

    private void applyBlastDamage(int trow, int tcol, int radius,
            int damage_value, int force)
    {
        // Tiles step by 2, so plus or minus 2 covers the blast tile and one step each way, a 5 by
        // 5 cell square.
        int right_x = tcol + 2;
        int left_x = tcol - 2;
        int top_y = trow - 2;
        int bottom_y = trow + 2;

        // handle snake
        if ( (snake.tileRow>=top_y)&&(snake.tileRow<=bottom_y)
                && (snake.tileCol>=left_x)&&(snake.tileCol<=right_x)
                && snake.isHit==0 )
        {
            // The snake is hit without a line-of-sight check, but only while isHit is 0.
            snake.setDamage( damage_value, 0 );
            if ( force==4 ) snake.knockdown(
                    computeDirection( trow, tcol, snake.tileRow, snake.tileCol ) );
        }

        // handle AIs
        for ( int x1=0; x1<AiArray.length; x1++ )
        {
            if ( AiArray[x1].isAlive )
            {
                if ( (AiArray[x1].tileRow>=top_y)&&
                        (AiArray[x1].tileRow<=bottom_y)
                        && (AiArray[x1].tileCol>=left_x)&&
                        (AiArray[x1].tileCol<=right_x) )
                {
                    // AIs need line of sight or must stand on the blast tile itself, and an AI
                    // already knocked down takes nothing.
                    if ( ( lineOfSight( trow, tcol, AiArray[x1].tileRow,
                            AiArray[x1].tileCol,
                            computeDirection( trow, tcol,
                                    AiArray[x1].tileRow, AiArray[x1].tileCol ) )
                            || ((AiArray[x1].tileCol==tcol&&AiArray[x1].tileRow==trow)) )
                            && AiArray[x1].isKnockedDown==false )
                    {
                        AiArray[x1].setDamage( damage_value, 0, force );
                        // Only force 4 knocks down; any other force calls isHit() instead.
                        if ( force==4 )	AiArray[x1].knockdown(
                                computeDirection( trow, tcol,
                                        AiArray[x1].tileRow, AiArray[x1].tileCol ),
                                        x1 );
                        else AiArray[x1].isHit();
                    }
                }
            }
        }

        // Next, go through all the objectArray to see which ones will be
        // effected by the blast.
        for ( int x=0; x<objectArray.length; x++ )
        {
            if ( objectArray[x]==null ) continue;
            if ( objectArray[x].isAlive )
            {
                if ( (objectArray[x].canBeTargeted)&&
                        (objectArray[x].isExploding==false) )
                {
                    if ( (objectArray[x].tileRow>=top_y)
                            && (objectArray[x].tileRow<=bottom_y)
                            && (objectArray[x].tileCol>=left_x)
                            && (objectArray[x].tileCol<=right_x) )
                    {
                        // check for line of sight
                        if( lineOfSight( trow, tcol, objectArray[x].tileRow,
                                objectArray[x].tileCol,
                                computeDirection( trow, tcol, objectArray[x].tileRow,
                                        objectArray[x].tileCol ) )
                                || ((objectArray[x].tileCol==tcol&&objectArray[x].tileRow==trow)) )
                        {
                            // something blew up! This may cause a chain reaction.
                            objectArray[x].explode();
                            // The object explodes before the recursive blast, and the recursion
                            // only touches objects whose isExploding is false. Chained blasts
                            // always use force 4 and the exploding object's own damage.
                            applyBlastDamage( objectArray[x].tileRow,
                                    objectArray[x].tileCol, 1,
                                    objectArray[x].objectDamage, 4 );
                            PSCanvas.soundManager.play( 0, 9,
                                    0 );
                            PSCanvas.setVibration(200);
                        }
                    }
                }
            }
        }
    }

    /** Opens the doors in objectArray that the snake or a living AI stands
     * in or next to, and closes the others. */
    private static void updateDoorStates()
    {
        // Door states are recomputed on every call, so a door closes as soon as nobody stands in
        // reach.
        for (int i=0; i<objectArray.length; i++)
        {
            boolean open = false;

            if (objectArray[i]==null) continue;
            // Image 22 opens for someone on its tile or two rows below it, and image 23 for its
            // tile or two columns to its left. The snake always counts; only living AIs do.
            if (objectArray[i].imageId==22)
            {
                if( (snake.tileCol==objectArray[i].tileCol &&
                        snake.tileRow==objectArray[i].tileRow)
                        || (snake.tileCol==objectArray[i].tileCol &&
                                snake.tileRow==objectArray[i].tileRow+2) )
                {
                    open=true;
                }

                for (int j=0; j<AiArray.length; j++)
                {
                    if ( AiArray[j].isAlive && ((AiArray[j].tileCol==
                            objectArray[i].tileCol && AiArray[j].tileRow==
                                    objectArray[i].tileRow )
                                    // check for doors north/south
                                    || (AiArray[j].tileCol==objectArray[i].tileCol &&
                                            AiArray[j].tileRow==objectArray[i].tileRow+2)) )
                    {
                        open=true;
                    }
                }

                objectArray[i].setDoorOpened(open);

            }
            else if (objectArray[i].imageId==23)
            {
                if( (snake.tileCol==objectArray[i].tileCol &&
                        snake.tileRow==objectArray[i].tileRow)
                        || (snake.tileCol==objectArray[i].tileCol-2 &&
                                snake.tileRow==objectArray[i].tileRow) )
                {
                    open=true;
                }

                for( int j=0; j<AiArray.length; j++ )
                {
                    if ( AiArray[j].isAlive
                            && ((AiArray[j].tileCol==objectArray[i].tileCol &&
                                    AiArray[j].tileRow==objectArray[i].tileRow)
                                    // check for doors east/west
                                    || (AiArray[j].tileCol==objectArray[i].tileCol-2 &&
                                            AiArray[j].tileRow==objectArray[i].tileRow)) )
                    {
                        open=true;
                    }
                }

                objectArray[i].setDoorOpened(open);
            }
        }
    }

    /** Returns true if a scripted event should start, because of a
     * level condition or because the snake stepped into the zone of the
     * current script entry */
    final boolean checkScriptTrigger()
    {
        int x;
        boolean conditions_met=true;

        //check to see if some special sequence should be considered
        if ( scriptArray[0][0] != 0 )
        {
            // scriptArray[0][0] holds a special start condition checked before the trigger zone.
            // Mode 1 holds scripts back while any AI is alerted, 2 starts them once all AIs are
            // dead, and 3 does the same through the zone of the current entry.
            switch ( scriptArray[0][0] )
            {
                case 1:
                    for ( int a=0; a<AiArray.length; a++ )
                    {
                        // make sure no AIs are on high alert
                        if ( AiArray[a].isAlerted )
                        {
                            aiTurnDelay = 4;
                            return false;
                        }
                    }
                    break;
                case 2: //if there are ai's, then don't start any script
                    // check to see if there are any AIs alive
                    for ( x=0; x<AiArray.length; x++ )
                    {
                        if ( AiArray[x].isAlive ) conditions_met=false;
                    }
                    // On levels 16 and 17 only AiArray[0] has to be dead, so these lines need
                    // AiArray to be non-empty.
                    if ( currentLevel==16 && (!AiArray[0].isAlive) )
                    {
                        conditions_met=true;
                    }
                    if ( currentLevel==17 && (!AiArray[0].isAlive) )
                    {
                        conditions_met=true;
                    }
                    if ( conditions_met )
                    {
                        aiTurnDelay=3;
                        isScriptActive = true;
                        return true;
                    }
                    break;
                case 3:
                    for ( x=0; x<AiArray.length; x++ )
                    {
                        if ( AiArray[x].isAlive ) conditions_met=false;
                    }
                    // Once all AIs are dead, the zones of the current and next entries shrink to
                    // the snake's tile, so both fire where the snake stands; entry scriptIndex+1
                    // must exist. Clearing [0][0] makes this happen only once.
                    if ( conditions_met )
                    {
                        //shrink the current and the next trigger zone to the snake's tile
                        scriptArray[scriptIndex][0] = snake.tileRow;
                        scriptArray[scriptIndex][1] = snake.tileCol;
                        scriptArray[scriptIndex][2] = snake.tileRow;
                        scriptArray[scriptIndex][3] = snake.tileCol;
                        scriptArray[scriptIndex+1][0] = snake.tileRow;
                        scriptArray[scriptIndex+1][1] = snake.tileCol;
                        scriptArray[scriptIndex+1][2] = snake.tileRow;
                        scriptArray[scriptIndex+1][3] = snake.tileCol;
                        scriptArray[0][0] = 0;
                        aiTurnDelay = 23;
                        return true;
                    }
            }
        }

        // The zone covers rows [0] to [2] and columns [1] to [3], all inclusive. Past the last
        // entry nothing triggers.
        if ( scriptIndex>=scriptArray.length ) return false;
        if ( ( snake.tileRow >= scriptArray[scriptIndex][0] )
                && ( snake.tileCol >= scriptArray[scriptIndex][1] )
                && ( snake.tileRow <= scriptArray[scriptIndex][2] )
                && ( snake.tileCol <= scriptArray[scriptIndex][3] ) )
        {
            isScriptActive=true;
            return true;
        }
        else return false;
    }

    /** Performs the event of the current script entry and moves on to
     the next entry.
     @see GameBoard#scriptArray */
    private void runScriptCommand()
    {
        int i;

        // Entry layout: [0..3] zone, [4] command, [5] onward arguments. scriptIndex advances and
        // isScriptActive clears even when the index is out of range or the command is unknown.
        if ( scriptIndex < scriptArray.length  )
        {
            switch ( scriptArray[scriptIndex][4] )
            {
                case 0:
                    // A negative dialog index skips the message, the sound and the delay.
                    if ( scriptArray[scriptIndex][5]>=0 )
                    {
                        // interupt the game and show a word or two
                        PSCanvas.soundManager.play( 0, 8,
                                0 );
                        PSCanvas.setVibration(200);
                        hud.loadDialogText( Dialogs.DIALOGS[scriptArray[scriptIndex][5]] );
                        aiTurnDelay=1;
                    }
                    break;
                case 1:
                    //pause the game and scroll the camera to the scripted tile
                    previousState = currentState;
                    currentState = 2;
                    // Argument [5] is the tile row and [6] the column, each times 20 for camera
                    // coordinates; x takes the column.
                    travelCameraTo( scriptArray[scriptIndex][6]*20,
                            scriptArray[scriptIndex][5]*20,
                            20 );
                    // isBonusTriggered limits the sound to one play until it is cleared.
                    if ( (currentLevel==17)&&
                            ( aiRoutes[currentLevel][scriptIndex][6]==
                                scriptArray[scriptIndex][6])&&
                                (aiRoutes[currentLevel][scriptIndex][5]==
                                    scriptArray[scriptIndex][5])&&!isBonusTriggered )
                    {
                        //on level 17, play the find sound once for this camera target
                        isBonusTriggered = true;
                        PSCanvas.soundManager.play( 1, 6,
                                0 );
                        PSCanvas.setVibration(200);
                    }
                    hasPendingAction = true;
                    break;
                case 5:
                    aiTurnDelay=3;
                    break;
                case 6:
                    previousState = currentState;
                    currentState = 2;
                    loadProgress = scriptArray[scriptIndex][5];
                    PSCanvas.keyClear();

                    break;
                case 7:
                    //build the message from the listed text entries
                    currentMessage="";
                    // Every slot from [5] to the end is a text index. Each piece is followed by a
                    // space, and the comparisons below include that trailing space.
                    for ( int y=5; y<scriptArray[scriptIndex].length; y++ )
                    {
                        currentMessage = currentMessage +
                                PSCanvas.textArray[ scriptArray[scriptIndex][y] ];
                        currentMessage = currentMessage + " ";
                    }
                    if ( currentMessage.equals(
                            PSCanvas.textArray[495]+" "
                                    +PSCanvas.textArray[496]+" "
                    )==true )
                    {
                        PSCanvas.soundManager.play( 1, 3,
                                0 );
                    }
                    else if ( currentMessage.equals(
                            PSCanvas.textArray[495]+" "
                                    +PSCanvas.textArray[497]+" "
                    )==true )
                    {
                        PSCanvas.soundManager.play( 1, 4,
                                0 );
                    }

                    aiTurnDelay = 26;
                    break;
                case 8:
                    // (currentLevel-6)/100 is integer division, so the multiplier stays 1 below
                    // level 106. With 3 treasures, threshold 500, 1 alarm and damage 20: 900 + 500
                    // - (100 + 100) = 1200. The result can be negative.
                    chargeTime = ( (collectedTreasureCount*
                            300*
                            ( 1+((currentLevel-6)/100) ))+experienceThresholds[currentLevel] )
                            -( (alarmCount*100)+(damageDealt
                                    *(5)) );
                    PSCanvas.gamePoints += chargeTime;

                    //see if you're increasing your item intake
                    if ( (Integer)PSCanvas.foundItems[currentLevel-
                                                      6].firstElement()<guardRoutes[currentLevel].length )
                    {
                        // foundItems is indexed by currentLevel-6, so this needs a level of 6 or
                        // more. Slot 0 grows by this run's item count only while it is below the
                        // level's guardRoutes count, and the sum can pass that count.
                        PSCanvas.foundItems[currentLevel-6]
                                            .setElementAt( new Integer(
                                                    ((Integer)PSCanvas.foundItems[currentLevel-
                                                                                  6].elementAt(0)).intValue()
                                                                                  +collectedItems.size()),
                                                                                  0
                         );
                    }

                    hud.setResult(damageDealt, collectedTreasureCount,
                            alarmCount, chargeTime,PSCanvas.gamePoints,
                            collectedItems.size(),
                            guardRoutes[currentLevel].length,
                            rollRewardCards()
                    );
                    alertPercent = 0;
                    aiTurnDelay = 18;
                    break;

                case 9:
                    // Restart: actors shrink to the snake, AIs respawn from spawnData, and [0][0]
                    // becomes 2, so the next script starts once all AIs are dead.
                    activeActors.removeAllElements();
                    for (i=0; i<AiArray.length; i++)
                    {
                        if (AiArray[i].isAlive) AiArray[i].die();
                    }
                    spawnAis(spawnData);
                    snake.currentCost=0;
                    activeActors.addElement(snake);
                    scriptArray[0][0] = 2;
                    refreshView();
                    hud.createPlayersStatsArray( AiArray.length );
                    hud.updateSnakeStatus( snake );
                    hud.updateAIStatus( AiArray );
                    aiTurnDelay = 23;
                    break;

                case 10:
                    if ( scriptArray[scriptIndex][5]>=0 )
                    {
                        hud.loadDialogText( Dialogs.DIALOGS[scriptArray[scriptIndex][5]] );
                        // Same dialog as command 0, but without sound or vibration and with a
                        // longer delay.
                        aiTurnDelay = 27;
                    }
                    break;
                default: break;
            }
        }
        isScriptActive=false;
        scriptIndex++;
    }
}
