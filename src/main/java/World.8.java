/*
 * Loads packed frame-timed scripts and plays them one frame at a time, moving the camera and
 * actors toward targets so they arrive on a given frame, and also looks up resource chunks by id.
 * loadScripts splits the data into one byte block per track, each ending in two bytes that hold
 * its first command offset. activateScript or stopActiveScript starts a script's frame counter,
 * updateScripts advances every running script once per call, and finishScript marks a script done.
 * The methods share static state: eventQueue counters, scriptOffsets read positions, the
 * cameraFlags wait bits and the soundOn flag, which pauses playback. loadScripts must run before
 * any other script method, and releaseScripts drops all of it.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;

final  class World extends Canvas implements Runnable {

    private static FrameTable[]  sprites;

    private static FrameTable  activeLayer;

    private static  int[]  resourceInfo = new int[8];

    /** Resource chunks, indexed by the high 4 bits and the low 12 bits of a chunk id. */
     static byte[][][]  chunks;

    private static  int  levelKind;

    public static  int  layoutWidth;

    private static  int  lastKey  = 0;

    private static int counter;

    private static int lastIndex;

    private static Element currentElement;

    static int steps            = 0;

    static FrameTable overlayLayer = null;

    public static int                        score;

    public static int                        keyState;

    private static   int[][][]  animTable  = (int[][][]) null;

    /** Bit 0x10: waiting, bit 0x20: wait finished. */
    private static  int  cameraFlags;

    public static  int   entityHead = 0;

    static int[]  actionKinds = {0, 3, 4};

    public static  boolean  paused2 = false;

    private static int activeSongId = -1;

    private static int levelIndex;

    static int[] tileFlags = {48, 48, 48, 48, 48, 48, 48, 48, 16, 0, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 0,
            48, 0, 0, 48, 48, 48};

    /**
     * Set only by setFocus, which script command 22 triggers on an actor track.
     */
    private static  Actor  focusSprite;

    /**
     * Set by moveSprite on a move's last frame, when the actor's controller walks by itself.
     */
    public static  Guard  activeScene;

    /** Script data: per script, one byte block per track; the last two bytes hold the track's start offset. */
    public static  byte[][][]  scriptBlocks;

    public static short[]  scriptIds;

    /** Per-script frame counter; -1 idle, -2 finished. */
    public static short[]  eventQueue;

    /** Per-script, per-track read position inside its block. */
    public static int[][]  scriptOffsets;

    /** Per-script, per-track actor id for actor tracks. */
    public static int[][]  scriptArgs;

    /**
     * While true, updateScripts skips all scripts after updateMode and isRunning reports false;
     * suspend sets it and resume, resetScriptState and stopAllScripts clear it.
     */
    public static  boolean  soundOn;

    public static boolean running;

    /**
     * Index of a script waiting to start; -1 means none, and stopActiveScript starts it once no
     * script runs.
     */
    public static int activeScriptIndex = -1;

    /**
     * stopAllScripts puts this back to 10.
     */
    private static  int  gameMode = 10;

    private static InputStream  resourceStream;

    private static byte[] buffer = new byte[256];

    static int tick;

    public static int selection = -1;

    static int pendingSelection = -1;

    static int lastSelection = -1;

    static int savedSelection = -1;

     /*-------------------------------------------------------------------------*/
    /**
     * Returns the chunk for the given id, or null when it does not exist. */
     /*-------------------------------------------------------------------------*/
    static final byte[] getChunk( int i_pos ) {
         // The id 0x3005 gives n = 3 and n2 = 5; bits above 15 are ignored.
         int n     = ( i_pos >> 12 ) & 0xF,
         n2    = ( i_pos >> 0 )  & 0xFFF;
        // A null table, an index past either array's end or a missing row all end up in the catch
        // and yield null.
        try {
            return chunks[ n ][ n2 ];
        } catch ( Exception arrayindexoutofboundsexception ) {
            return null;
        }
    }

     /*-------------------------------------------------------------------------*/
     /**
      * Resets the viewport and marks the camera as waiting. */
     /*-------------------------------------------------------------------------*/
    static final void enterWait() {
        resetViewport();
        // Setting 0x10 and clearing 0x20 together means a wait finished earlier is forgotten once
        // a new one starts.
        cameraFlags  |=   0x10;
        cameraFlags  &= ~0x20;
    }

     /*-------------------------------------------------------------------------*/
     /**
      * Turns a pending wait into a finished one. */
     /*-------------------------------------------------------------------------*/
    static final void promoteWait() {
        // Without a pending wait nothing changes, so repeated calls, such as from finishScript,
        // are harmless.
        if( ( cameraFlags & 0x10 ) != 0 ) {
            cameraFlags &= ~0x10;
            cameraFlags |=  0x20;
        }
     }

     /*-------------------------------------------------------------------------*/
    /**
     * Moves the camera one step towards the target so that it arrives at the
     * end frame. A target of -1 keeps the current coordinate.
     * @param i_aniId the last script command; 11 offsets the target by (120, 160).
     */
     /*-------------------------------------------------------------------------*/
    static final void panCamera( int i_x2, int i_y2, int i_startIdx,
                                 int i_endIdx, int i_aniId ) {
        // The offset is added before the -1 checks, so with command 11 a -1 target no longer keeps
        // the current coordinate.
        if( i_aniId == 11 ) { i_x2 += 120; i_y2 += 160; }
        if( i_x2 == -1 ) i_x2 = getAnchorX();
        if( i_y2 == -1 ) i_y2 = getAnchorY();
        // The remaining distance is split over the frames left, end included, in 8-bit fixed
        // point; updateScripts only passes an end frame not before the current one, so the divisor
        // is at least 1.
        int i_dx = ( ( i_x2 - getAnchorX() ) << 8 )
                            / (i_endIdx - i_startIdx+1),
        i_dy = ( ( i_y2 - getAnchorY() ) << 8 )
                            / (i_endIdx - i_startIdx+1);
        // The fraction is dropped, but the step is worked out again each frame from the current
        // anchor, so on the last frame the divisor is 1 and the camera lands on the target. From
        // 100 to 110 over frames 0 to 2 it moves 3, then 3, then 4.
        moveCameraRelative( (int)(i_dx>>8), (int)(i_dy>>8) );
    }

     /*-------------------------------------------------------------------------*/
     /**
      * Moves an actor one step towards the target, or hands the target to its
      * controller when that one walks by itself. */
     /*-------------------------------------------------------------------------*/
    static final void moveSprite( Actor a_obj, int i_x2, int i_y2,
                                  int i_startIdx, int i_endIdx, int i_aniId ) {
        Guard a_sprite = null;
        // With skipLookup set the actor is always moved directly by the step code below.
        if ( ! a_obj.skipLookup )
            a_sprite = findHero( a_obj.animId, true );
        // A controller with stance 0 or 1 receives only the x target and only on the end frame; on
        // earlier frames the actor does not move.
        if( a_sprite != null && ( a_sprite.stance == 0 || a_sprite.stance == 1 ) ) {
            if( i_startIdx == i_endIdx ) {
                a_sprite.setTarget( i_x2 );
                activeScene = a_sprite;
                return;
            }
        } else if( ( a_sprite != null && a_sprite.stance == 2 ) || a_sprite == null ) {
            // Reached for stance 2 or no controller; any other stance leaves the actor where it
            // is.
            if( i_x2 == -1 ) i_x2 = a_obj.x;
            if( i_y2 == -1 ) i_y2 = a_obj.y;
            // Same per-frame split as panCamera: from x 40 to 100 over frames 3 to 5 gives (60 <<
            // 8) / 3 = 5120, a step of 20.
            int i_dx = ( ( i_x2 - a_obj.x ) << 8 ) / ( i_endIdx - i_startIdx + 1 ),
            i_dy = ( ( i_y2 - a_obj.y ) << 8 ) / ( i_endIdx - i_startIdx + 1 );
            // The step is truncated to whole units and passed back in the shifted scale.
            a_obj.moveBy( (i_dx>>8)<<8, (i_dy>>8)<<8 );
        }
    }

     /*-------------------------------------------------------------------------*/
    /**
     * Makes the actor the focused one.
     * @param i_sequence the animation sequence to set, or -1 to keep the current one */
     /*-------------------------------------------------------------------------*/
    static final void setFocus( Actor a_sprite, int i_sequence ) {
        // The sequence is set on the actor's sprite before it becomes the focus.
        if ( i_sequence != -1 )
            a_sprite.sprite.setSequence( i_sequence );
        focusSprite = a_sprite;
     }

     /*-------------------------------------------------------------------------*/
     /**
      * Splits the packed script data into per-track blocks. */
     /*-------------------------------------------------------------------------*/
     public static final void loadScripts( byte[] i_script ) {
        // Any pending script index refers to the old data, so it is dropped.
        activeScriptIndex = -1;
        int pc = 0, n, n2;
        // The script count is a signed byte, so at most 127 scripts can be read.
        n = n2 = (short)(i_script[pc++]);
        scriptBlocks = new byte[n][][];
        scriptIds     = new short[n];
        scriptOffsets = new int[n][];
        scriptArgs    = new int[n][];
        for( int i = 0; i < n; i++ ) {
            // Each script header is a little-endian id, a one-byte track count and two bytes that
            // are skipped.
            scriptIds[i] = (short)(( ( i_script[pc] & 0xff ) << 0 ) + ( ( i_script[pc+1] & 0xff ) << 8 ));
            pc++; pc++;
            n2 = i_script[pc++];
            pc++; pc++;
            scriptBlocks[i] = new byte[n2][];
            scriptOffsets[i] = new int[n2];
            scriptArgs[i] = new int[n2];
            for( int j = 0; j < n2; j++ ) {
                int blockStart = pc;
                // Each track starts with its type byte (1 camera, 2 actor) and one skipped byte;
                // type 2 then holds a two-byte actor id.
                byte b_cmd      = i_script[pc++];
                pc++;
                switch ( b_cmd ) {
                    case 2: {
                        int n5 = (int)((i_script[pc] & 0xff) << 0);
                        n5 += (int)((i_script[pc+1] & 0xff) << 8);
                        scriptArgs[i][j] = n5;
                        pc++; pc++;
                        break;
                    }
                }
                // The number of command groups that follow the track header.
                int rawLen = (short)(( ( i_script[pc] & 0xff ) << 0 ) + ( ( i_script[pc+1] & 0xff ) << 8 ));
                pc++; pc++;
                // The header is 4 bytes, or 6 for an actor track, so this start offset always fits
                // in one byte.
                int commandsStart = pc;
                for( int k = 0; k < rawLen; k++ ) {
                    // Each group holds a two-byte frame number and a one-byte command count, then
                    // the commands.
                    pc++; pc++;
                    int argsEnd = i_script[pc++];
                    for( int l = 0; l < argsEnd; l++ ) {
                        int opcode = i_script[pc++];
                        // This pass only skips argument bytes; it must use the same lengths that
                        // updateScripts consumes, or every later track and script would be read
                        // from the wrong place.
                        if( opcode >= 70 ) pc += getOpcodeLength( opcode );
                        else switch( opcode ) {
                            case 11: case 12:  case 21:
                                pc++;pc++;pc++;pc++;
                                break;
                            case 13:
                                pc++;pc++;pc++;pc++;pc++;
                                break;
                            case 22:
                                pc++;pc++;
                                break;
                            case 23:  case 24:
                                pc++;pc++;pc++;pc++;
                                break;
                        }
                    }
                }
                // The block keeps the header bytes too, which is why read positions count from
                // blockStart.
                int totalByteLength = ( pc - blockStart );
                scriptBlocks[i][j] = new byte[totalByteLength + 2];
                scriptOffsets[i][j] = commandsStart - blockStart;
                System.arraycopy(i_script, blockStart, scriptBlocks[i][j], 0, totalByteLength);
                // The start offset goes into the two trailing bytes, so the last two bytes of a
                // block are never commands and a track is exhausted once its position reaches
                // length - 2.
                scriptBlocks[i][j][totalByteLength+0] = (byte)((scriptOffsets[i][j] >> 0) & 0xff);
                scriptBlocks[i][j][totalByteLength+1] = (byte)((scriptOffsets[i][j] >> 8) & 0xff);
            }
        }
        // Created before resetScriptState, which fills it with -1 and rewinds every track.
        eventQueue = new short[n];
        resetScriptState();
    }

    /**
     * Rewinds every track of one script to its first command group, read from the block's trailing
     * bytes; the frame counter is left unchanged.
     */
    public static final void refreshScriptLengths(int i_q) {
        byte[][] useScriptBlock = scriptBlocks[i_q];
        for( int k = 0; k < useScriptBlock.length; k++ ) {
            byte[] useActionFromScript = useScriptBlock[k];
            scriptOffsets[i_q][k] = ((((useActionFromScript[useActionFromScript.length - 2] & 0xff) << 0) & 0xff) + ((((useActionFromScript[useActionFromScript.length - 1] & 0xff) << 8) & 0xff)));
        }
    }

    /**
     * Marks every script idle, clears the pause flag and rewinds all tracks; it needs eventQueue
     * and the blocks to exist.
     */
    public static final void resetScriptState() {
        soundOn = false;
        for (int i = 0; i < eventQueue.length; i++) eventQueue[i] = -1;
        for( int i = 0; i < scriptIds.length; i++ ) {
            byte[][] useScriptBlock = scriptBlocks[i];
            for( int k = 0; k < useScriptBlock.length; k++ ) {
                byte[] useActionFromScript = useScriptBlock[k];
                scriptOffsets[i][k] = ((((useActionFromScript[useActionFromScript.length - 2] & 0xff) << 0) & 0xff) + ((((useActionFromScript[useActionFromScript.length - 1] & 0xff) << 8) & 0xff)));
            }
        }
    }

    /**
     * After this, hasActiveScripts returns false and stopAllScripts returns at once.
     */
    public static final void releaseScripts() {
        scriptBlocks = (byte[][][])null;
        scriptIds    = null;
        eventQueue   = null;
        scriptOffsets = (int[][]) null;
        scriptArgs    = (int[][]) null;
    }

    /**
     * Starting at frame 0 makes the next updateScripts enter the camera wait. Passing refresh as
     * false keeps the tracks where they stopped.
     */
    public static final void activateScript( int i_q, boolean refresh ) {
        if( refresh )
            refreshScriptLengths( i_q );
        eventQueue[i_q] = 0;
    }

    /**
     * Starts the pending script only when no other script is running; it rewinds the tracks first,
     * then starts the counter without a second rewind.
     */
    public static final boolean stopActiveScript() {
        if ( ! hasActiveScripts() && activeScriptIndex >= 0 ) {
            refreshScriptLengths( activeScriptIndex );
            activateScript( activeScriptIndex, false );
            activeScriptIndex = -1;
            return true;
        }
        return false;
    }

    /**
     * The counter becomes -2 rather than -1, so a finished script is told apart from one never
     * started; both count as not running.
     */
    public static final void finishScript( int i_q ) {
        flushPendingTrack();
        promoteWait();
        eventQueue[i_q] = -2;
    }

    /**
     * While set, no script advances; only the flag changes here.
     */
    public static final void suspend() {
        soundOn = true;
    }

    /**
     * The pause stays in place while hasPendingInput reports input.
     */
    public static final void resume() {
        if( ! hasPendingInput() )
            soundOn = false;
    }

    /**
     * Returns the first matching index; with duplicate ids the later ones are never found.
     */
    public static final int findScriptIndex( int i_id ) {
        for( int i = 0; i < scriptIds.length; i++ )
            if( scriptIds[i] == i_id ) return i;
        return -1;
    }

    public static final boolean hasActiveScripts() {
        if( eventQueue != null ) {
            int n = eventQueue.length;
            for( int i = 0; i < n; i++ )
                if( eventQueue[i] >= 0 ) return true;
        }
        return false;
    }

    /**
     * A paused player reports not running even with live scripts.
     */
    public static final boolean isRunning() {
        if( soundOn ) return false;
        return hasActiveScripts();
    }

    /**
     * Only running scripts are finished, so idle ones keep -1 and finished ones keep -2.
     */
    public static final void stopAllScripts() {
        if( scriptBlocks == null ) return;
        for( int i = 0; i < scriptIds.length; i++ )
            if( eventQueue[i] >= 0 )
                finishScript( i );
        gameMode = 10;
        soundOn   = false;
        running  = false;
    }

    public static final void updateScripts() {
        updateMode();
        // updateMode runs even when paused; only the scripts are skipped.
        if( soundOn ) return;
        for( int number = 0; number < scriptIds.length; number++ ) {
            if( eventQueue[number] < 0 ) continue;
            boolean z = true;
            byte[][] timerEvents = scriptBlocks[number];
            // The post-increment means the first call sees frame 0 while the counter already holds
            // 1.
            short currentTime  = eventQueue[number]++;
            // The first camera track decides the wait state.
            timerEvents:
            for( int currentEvent = 0; currentEvent < timerEvents.length; currentEvent++ ) {
                byte[] currentMidi = timerEvents[currentEvent];
                switch( currentMidi[0] ) {
                    default: continue;
                    case 1:
                        // Frame 0 enters the wait; later frames finish it once the camera track
                        // has used all its groups.
                        if( currentTime == 0 ) {
                            enterWait();
                        } else
                            if( scriptOffsets[number][currentEvent] >= ( currentMidi.length - 2 ) )
                                promoteWait();
                        break timerEvents;
                }
            }
            // z stays true only if every track of this script is exhausted after this frame.
            for( int currentEvent = 0; currentEvent < timerEvents.length; currentEvent++ ) {
                Actor currentFocus = null;
                byte[] currentMidi = timerEvents[currentEvent];
                // Exhausted tracks are skipped, so a script with finished and unfinished tracks
                // keeps running.
                if( scriptOffsets[number][currentEvent] < ( currentMidi.length - 2 ) ) {
                    switch( currentMidi[0] ) {
                        case 2:  currentFocus = findActor( scriptArgs[number][currentEvent], true ); break;
                    }
                    int currentMsg = scriptOffsets[number][currentEvent];
                    short x = 0, y = 0;
                    short basePointer = 0;
                    short endIndex = -1;
                    // Each group starts with the frame it is due on (basePointer), then its
                    // command count.
                    basePointer = (short)((currentMidi[currentMsg++] & 0xff) | ((currentMidi[currentMsg++]&0xff) << 8));
                    basePointer &= 0xFFFF;
                    byte totalCmds = (byte)(currentMidi[currentMsg++] & 0xff);
                    int cmd = 0;
                    // All commands of the group are read each frame, even before its frame, so
                    // movement targets are known early.
                    for( int i_pc = 0; i_pc < totalCmds; i_pc++ ) {
                        // Opcodes of 70 and above are handled by executeCommand, which returns how
                        // many argument bytes it consumed.
                        if( ((cmd = currentMidi[currentMsg++]& 0xff)) >= 70 ) {
                            currentMsg += executeCommand(cmd, currentMidi, currentMsg, currentTime, basePointer);
                            continue;
                        }
                        switch( cmd ) {
                            case 11:
                            case 12:
                            case 21: x = (short)(((currentMidi[currentMsg++]& 0xff) | ((currentMidi[currentMsg++]& 0xff)<<8)) & 0xffff);
                                     y = (short)(((currentMidi[currentMsg++]& 0xff) | ((currentMidi[currentMsg++]& 0xff)<<8)) & 0xffff);
                                     // A target before or on the group's frame makes this a move
                                     // that ends on that frame; once the frame has passed, the
                                     // target is read but no move happens.
                                     if( currentTime <= basePointer )
                                         endIndex = basePointer; break;
                            case 13: // arguments are not used here
                                     currentMsg += 5; break;
                            case 22: {
                                     short sequence = (short)(((currentMidi[currentMsg++] & 0xff) | ((currentMidi[currentMsg++]&0xff) << 8)) & 0xffff);
                                     if( basePointer <= currentTime )
                                         setFocus( currentFocus, sequence );
                                     break;
                            }
                            // Only bit 0 of the four-byte value counts: set faces one way for 23
                            // and the other way for 24.
                            case 23: if( (((currentMidi[currentMsg++] & 0xff) | ((currentMidi[currentMsg++]&0xff) << 8)|((currentMidi[currentMsg++]&0xff) << 16)|((currentMidi[currentMsg++]&0xff) << 24)) & 1) != 0 )
                                         currentFocus.setFacing( true );
                                     break;
                            case 24: if( (((currentMidi[currentMsg++] & 0xff) | ((currentMidi[currentMsg++]&0xff) << 8)|((currentMidi[currentMsg++]&0xff) << 16)|((currentMidi[currentMsg++]&0xff) << 24)) & 1) != 0 )
                                         currentFocus.setFacing( false );
                                     break;
                        }
                    }
                    // The position moves past the group only once its frame is reached; before
                    // that the same group is read again next frame. A group due on frame 10 read
                    // from frame 6 thus steps the target over frames 6 to 10 and is then left
                    // behind.
                    if( basePointer == currentTime )
                        scriptOffsets[number][currentEvent] = currentMsg;
                    else if( basePointer < currentTime )
                        scriptOffsets[number][currentEvent] = currentMsg;
                    // Any track still holding groups keeps the script alive.
                    if( scriptOffsets[number][currentEvent] < ( currentMidi.length - 2 ) )
                        z = false;
                    // cmd still holds the group's last opcode, so the camera's 120/160 offset
                    // applies only when command 11 comes last.
                    if( endIndex >= 0 ) {
                        if( currentMidi[0] == 1 ) {
                            panCamera( x, y, currentTime, endIndex, cmd );
                        } else if( currentMidi[0] == 2 && currentFocus != null ) {
                            moveSprite( currentFocus, x, y, currentTime, endIndex, cmd );
                        }
                    }
                }
            }
            // soundOn was clear at the top, so being set here means it was set while this frame
            // ran, and finishing is put off.
            if( !z || soundOn ) continue;
            finishScript( number );
        }
    }

     /**
      * Opcode 70 maps to entry 0 of opcodeLengths; loadScripts uses this to skip arguments of high
      * opcodes.
      */
     static final int getOpcodeLength( int i_op ) {
         return opcodeLengths[ i_op-70 ];
     }

}
