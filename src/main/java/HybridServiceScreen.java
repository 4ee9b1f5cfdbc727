/*
 * Shows a game's high scores and, when hybrid mode is on, exchanges account, stats and leaderboard
 * data with an HTTP service. In local mode it keeps one best score per table in the record "ml";
 * in online mode it also keeps a session token and pending totals. Input handlers only set
 * state[19] (screen wanted) or actionPending, and handleEvent later builds that screen and then
 * runs the pending action against state[18], the screen last shown. Online requests run on a
 * worker thread that posts one request per loop pass and chains the next by rewriting state[9]. It
 * shares state[19] and texts[11] with the event thread under a lock on this object. clearSession
 * hands control back to the canvas once state[20] has been set.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * Every field besides localMode is static, so all instances share one set of screens, scores and
 * worker state.
 */
public final class HybridServiceScreen
implements GameScreen, Runnable {

    /**
     * Fixed when the object is built; every public method checks it first, and it also picks which
     * record layout loadScores and saveScores use.
     */
    private boolean localMode = !GameConfig.hybridEnabled;

    /**
     * Indexed by the request code in state[9]; index 0 is empty because 0 means no pending request
     * and ends the worker loop.
     */
    private static final String[] SERVICE_METHODS = { "", "createAccount", "login", "reportStats", "getLeaderBoard", "createValidatedAccount", "findAccountByPhoneNumber" };
    /**
     * The method name from SERVICE_METHODS is appended to this prefix to form each request URL.
     */
    private static final String SERVICE_URL = GameConfig.serverUrl + "services/hybrid/";

    // [9] pending service request, [13] selected table, [17] screen to go back to,
    // [18] screen shown, [19] screen requested
    private static int[] state;
    /**
     * One row per table: element 0 is the string id of the table title and elements 1.. are string
     * ids of column labels, so the column count is the row length minus one.
     */
    private static int[][] layout;
    /**
     * Indexed [table][slot][column]; slot 0 is the stored best and slot 1 receives the entry it
     * displaces.
     */
    private static int[][][] highScores;
    /**
     * Per downloaded table: [0] row count, [1] column count, [2] and [3] are shown through string
     * 171; it has one more row than there are tables for the extra board at index state[0].
     */
    private static int[][] leaderboardInfo;
    /**
     * True shows stored best scores; run sets it false after a leaderboard download, which adds
     * two extra entries to the table list.
     */
    private static boolean showLocal = true;
    /**
     * Known slots: [0] server footer text, [1] player name, [3] session token (empty means not
     * logged in), [10] server error text, [11] body of the next message screen, [5] [6] [7] [12]
     * [13] fixed request fields.
     */
    private static String[] texts;
    /**
     * Gates the online screen rebuild: cleared after each rebuild and set again by commands,
     * actions and the end of a worker run.
     */
    private static boolean canUpdate = true;
    /**
     * Set by OK or the select key and consumed on the next handleEvent, so actions run on the
     * event path rather than inside the command or key callback.
     */
    private static boolean actionPending;
    /**
     * Set when the user cancels a running request; run checks it under the lock and drops the
     * response.
     */
    private static boolean cancelled;
    /**
     * Non-null while a request thread is running; onCommand clears it on cancel and run clears it
     * at the end.
     */
    private static Thread worker;
    private static GameCanvas GAME_CANVAS;
    private static CommandRegistry REGISTRY;
    /**
     * Commands currently registered; each screen rebuild removes them before registering new ones.
     */
    private static Command[] commands;
    /**
     * Local mode only: the name shown with each table's best score, indexed [table][slot].
     */
    private static String[][] scoreNames = null;
    /**
     * Local mode copy of the last submitted score row, sized to the column count.
     */
    private static int[] score;
    /**
     * Local placement of the last submission: submitScore sets 2 and insertScore drops it to 1
     * when the score takes slot 0.
     */
    private static int rank;
    /**
     * Leaderboard cells as sent by the server, indexed [table][row][column].
     */
    private static String[][][] leaderboard;
    private static GameMIDlet MIDLET;
    /**
     * Chooses whether message screen 8 offers only OK (after a new account) or OK and Back.
     */
    private static boolean accountCreated;
    /**
     * Makes the next local score text start with the placement line; buildLocalScoreText clears
     * it.
     */
    private static boolean scoreSubmitted;

    /**
     * Allocates the shared arrays before either init runs, since both read and write them.
     */
    public final void start(GameMIDlet midlet, GameCanvas canvas, CommandRegistry registry) {
        MIDLET = midlet;
        GAME_CANVAS = canvas;
        REGISTRY = registry;
        // Other state slots: [0] table count, [1] score columns, [6] counter sent with each stats
        // report, [7] and [8] count and sum of level -1 scores since the last report, [12] last
        // response status, [14] string id of the input prompt, [15] screen after a confirm, [20]
        // game state to switch to, [21] and [22] first and last table requested.
        state = new int[23];
        texts = new String[15];
        // Passed as the second argument of setNextScreen when clearSession leaves this screen.
        state[16] = 4;
        // Zero means no pending switch; updateLocalScreen or updateOnlineScreen set it for screens
        // 1 and 2.
        state[20] = 0;
        
        if (this.localMode) {
            this.initLocal();
            return;
        }
        this.initOnline();
    }

    /**
     * Returns the placement of the score: 1 when it beats the stored best for the level, 2
     * otherwise, and 1 for the level -1 total case.
     */
    public final int submitScore(int level, int[] score, String name) {
        // The value returned when the score does not beat the stored best.
        int result = 2;

        // Local mode copies the row, lets insertScore lower rank to 1 if it beats slot 0, and asks
        // for result screen 44 either way; for example best 100 and new 150 give rank 1.
        if (this.localMode) {
            
            scoreSubmitted = true;
            rank = result;
            // Copies into the static score array, so the passed row must be no longer than the
            // column count from initLocal.
            for (int i = 0; i < score.length; i++) {
                HybridServiceScreen.score[i] = score[i];
            }
            state[13] = level;
            
            if (HybridServiceScreen.score[0] > highScores[level][0][0]) {                
                this.insertScore(HybridServiceScreen.score, "PLAYER");
                state[19] = 44;
            } else {
                state[19] = 44;
            }
            
            return rank;
        }

        // Level -1 only adds to the totals sent with the next stats report; run zeroes them once
        // that report succeeds.
        if (level == -1) {
            state[8] += score[0];
            state[7]++;
            this.saveScores();
            return 1;
        }

        // Only slot 0 is tested; a better score moves slot 0 into slot 1 column by column, then
        // writes the new row, for example stored 300 and new 450 leave 450 in slot 0 and 300 in
        // slot 1.
        for (int i = 0; i < 1; i++) {
            if (score[0] > highScores[level][i][0]) {
                for (int j = 0; j < state[1]; j++) {
                    for (int k = 1; k > i; k--) {
                        highScores[level][k][j] = highScores[level][k - 1][j];
                    }
                    highScores[level][i][j] = score[j];
                }

                saveScores();
                // Makes the leaderboard open on the level just played.
                state[13] = level;
                return (i + 1);
            }
        }
        return result;
    }

    /**
     * Builds the requested screen before running the pending action, so the action is matched
     * against the screen now shown; when an action runs, the event is not passed to the canvas.
     */
    public final void handleEvent(int eventType, int eventCode) {
        if (this.localMode) {

            if ( state[19] != 0 ) {
                this.updateLocalScreen();
                state[19] = 0;
            }
            
            if (actionPending) {
                this.handleLocalAction();
                actionPending = false;
                return;
            }
            GAME_CANVAS.onEvent(eventType, eventCode);
            
            return;
        }

        if ( state[19] != 0 && canUpdate ) {
            // Locks the same object the worker locks, because the worker is a Thread wrapping this
            // instance and writes state[19] and texts[11] inside its own synchronized block.
            synchronized ( this ) {
                this.updateOnlineScreen();
                state[19] = 0;
            }
        }

        if ( actionPending ) {
            this.handleOnlineAction();
            actionPending = false;
            return;
        }
        GAME_CANVAS.onEvent( eventType, eventCode );
    }

    /**
     * Does nothing until a screen has set state[20]; then it tells the canvas where to return and
     * switches to that game state.
     */
    public final void clearSession() {
        
        if (this.localMode) {
            
            if (state[20] != 0) {
                GAME_CANVAS.setNextScreen(2, state[16]);
                GAME_CANVAS.changeState(state[20]);
                state[20] = 0;
                return;
            }
        } else if ( state[20] != 0 ) {
            
            // Online mode drops the downloaded boards and this screen's commands before leaving so
            // they are not kept or left registered.
            leaderboard = null;
            texts[10] = null;
            texts[0] = null;

            if ( commands != null ) 
                for ( int i = 0; i < commands.length; i++ ) 
                    REGISTRY.removeCommand( commands[i] );

            commands  = null;
            GAME_CANVAS.setNextScreen( 2, state[16] );

            GAME_CANVAS.changeState( state[20] );

            state[20] = 0;
            System.gc();
        }   
    
    }

    /**
     * All drawing is done by FormRenderer from the form last set up; force is not used.
     */
    public final void paint(Graphics g, boolean force) {
        FormRenderer.paint( g );
    }

    /**
     * Back and Cancel go to state[17], the back target saved by the last screen; OK only sets
     * actionPending so handleEvent runs it.
     */
    public final void onCommand(Command command) {
        
        if (this.localMode) {
            
            switch(command.getCommandType()) {
                case Command.BACK:
                case Command.CANCEL:
                    // The local name entry screen passes Back and Cancel to the canvas instead.
                    if (state[18] == 46) {
                        GAME_CANVAS.onCommand(command);
                        return;
                    }
                    state[19] = state[17];
                    return;
                case Command.OK:
                    actionPending = true;
                    return;
                default:
                    return;
            }
        }

        switch ( command.getCommandType() ) {
            case Command.BACK:
                // Resets the table selection so the list opens on its first entry next time.
                state[13] = 0;
                state[19] = state[17];
                break;
            case Command.CANCEL:
                // Input screens -4 and -5 pass Cancel to the canvas; elsewhere Cancel marks any
                // running request as cancelled and leaves, and the thread still finishes its
                // request but run discards the reply.
                if (state[18] != -4 && state[18] != -5) {

                    if ( worker != null ) {
                        cancelled = true;
                        worker = null;
                    }

                    state[19] = state[17];
                    break;
                }
                GAME_CANVAS.onCommand( command );
                break;
            case Command.OK:
                actionPending = true;
                break;
            default:
                break;
        }

        // Lets the next handleEvent rebuild the screen the command asked for.
        canUpdate = true;
    }

    /**
     * When flag 10 is set it is consumed and the list screen opens; otherwise the online path
     * checks login before reporting stats.
     */
    public final void update() {
        
        if (this.localMode) {
            if (GameConfig.getFlag(10) == 1) {
                scoreSubmitted = false;
                state[19] = 45;
                GameConfig.setFlag(10, 0) ;
                return;
            }
            
            return;
        }

        if ( GameConfig.getFlag( 10 ) == 1 ) {
            state[16] = 4;
            state[19] = -1;

            GameConfig.setFlag( 10, 0 ) ;
        }
        else if (texts[3].equals("")) {
            accountCreated = false;
            texts[11] = Strings.get( 164 );
            state[19] = 8;
            state[15] = -2;
        } else {
            // Starts a stats report, which run chains into a leaderboard download.
            state[9] = 3;
            this.startWorker();
        }

        canUpdate = true;

    }

    /**
     * Key 5 or fire acts like OK except on text entry screens, where keys go to the canvas so they
     * can be typed.
     */
    public final void handleKeyPressed(int keyCode, int gameAction) {
        
        if (this.localMode) {
            // In local mode the select key only acts on the table list 45; on other non-entry
            // screens it is dropped.
            if (keyCode != Canvas.KEY_NUM5 && gameAction != Canvas.FIRE || state[18] == 46) {
                GAME_CANVAS.onKeyPressed(keyCode, gameAction);
                return;
            }
            if (state[18] == 45) {
                actionPending = true;
                return;
            }
            
            return;
        }

        if ( ( keyCode == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE ) && ( state[18] != -4 && state[18] != -5 ) ) {
            actionPending = true;
            return;
        }
        GAME_CANVAS.onKeyPressed( keyCode, gameAction );
    }

    public final void onPointerDragged(int x, int y) {
    }

    /**
     * Returns the stored row itself, not a copy, so a caller writing to it changes the table.
     */
    public final int[] getScoreRow(int level, int row) {
        return highScores[level][row];
    }

    /**
     * Each request gets a new thread; run reads the request code from state[9], so that must be
     * set first.
     */
    private void startWorker() {
        worker = new Thread( this );
        worker.start();
    }

    /**
     * Encodes slot 0 of every table; for one table with columns 50 and 7 it gives
     * {"T-0":{"key":"T-0-C-0","order":"d","table":[{"T-0-C-0":[50]},{"T-0-C-1":[7]}]}}.
     */
    private String buildScoreJson() {
        StringBuffer jsonData = new StringBuffer();
        jsonData.append("{");
        boolean afterFirstTable = false;
        for (int i = 0; i < state[0]; i++) {
            if (afterFirstTable) {
                jsonData.append(",");
            }
            afterFirstTable = true;
            jsonData.append("\"T-" + i + "\":{\"key\":\"T-" + i + "-C-0\",\"order\":\"d\",\"table\":[");
            boolean afterFirstColumn = false;
            for (int j = 0; j < state[1]; j++) {
                if (afterFirstColumn) {
                    jsonData.append(",");
                }
                afterFirstColumn = true;
                jsonData.append("{\"T-" + i + "-C-" + j + "\":[" + highScores[i][0][j] + "]}");
            }
            jsonData.append("]}");
        }
        jsonData.append("}");
        return jsonData.toString();
    }

    /**
     * Sends one POST per loop pass for the code in state[9]; a success sets the next code (login
     * to report to leaderboard) and any error, cancel or failure sets 0 and ends the loop.
     */
    public final void run() {
        HttpConnection httpconn = null;
        DataInputStream dis = null;
        texts[10] = null;

        cancelled = false;
        
        // Shows wait screen 3 while the request runs.
        state[19] = 3;
 
        REGISTRY.setCommandsEnabled(false);
            
        while (state[9] != 0) {
            
            try {
		
                // state[9] must be 1 to 6 here; any other value throws and is handled by the catch
                // below.
                httpconn = (HttpConnection) Connector.open(SERVICE_URL + SERVICE_METHODS[state[9]]);
                httpconn.setRequestMethod(HttpConnection.POST);
		
                httpconn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                httpconn.setRequestProperty("Accept-Language", Strings.get(185));
		  
                // The body is built in memory first so its length is known for the Content-Length
                // header.
                ByteArrayOutputStream body = new ByteArrayOutputStream();

                DataOutputStream request = new DataOutputStream(body);

                // Every request starts with the game id, client info and MIDlet version as UTF
                // strings.
                request.writeUTF(texts[12]);
                request.writeUTF(texts[6]);
                request.writeUTF(MIDLET.getAppProperty("MIDlet-Version"));

                
                switch(state[9]) {
                    // Both account creation codes send name, texts[2], language, locale, account
                    // info and texts[13]; code 6 adds nothing after the common fields.
                    case 1:
                    case 5:
                        request.writeUTF(texts[1]);
                        request.writeUTF(texts[2]);
                        request.writeUTF(Strings.get(185));
                        request.writeUTF(texts[7]);
                        request.writeUTF(texts[5]);
                        request.writeUTF(texts[13]);
                        
                        break;
                    case 2:
                        request.writeUTF(texts[1]);
                        request.writeUTF(texts[4]);
                        request.writeUTF(texts[5]);
                        
                        break;
                    case 3:
                        // Sends the token, report counter, count and sum of pending scores, then
                        // the score JSON.
                        request.writeUTF(texts[3]);
                        request.writeInt(state[6]);
                        request.writeInt(state[7]);
                        request.writeInt(state[8]);
                        request.writeUTF(this.buildScoreJson());
                        
                        break;
                    case 4:
                        request.writeUTF(texts[3]);
                        request.writeInt(5);
                        request.writeInt(1);
                        // The requested table range, 0 to state[0] - 1 as set in initOnline.
                        request.writeInt(state[21]);
                        request.writeInt(state[22]);
                        
                        break;
                    default:
                        break;
                }
                try {
                    request.close();
                } catch (IOException e) {
                }

                //Set Header Content-Length
                httpconn.setRequestProperty("Content-Length", "" + body.toByteArray().length);
                DataOutputStream connectionOutput = httpconn.openDataOutputStream();
                connectionOutput.write(body.toByteArray());

                try {
                    body.close();
                } catch (IOException e) {
                }

                try {
                    connectionOutput.close();
                } catch (IOException e) {
                }
                //Get response from http stream
                dis = httpconn.openDataInputStream();

                // Holds the lock while updating shared screen state, and skips the reply if the
                // user cancelled meanwhile.
                synchronized( this ) {
                    if ( !cancelled ) {
                        // Status 0 means success with a method-specific payload; any other status
                        // is followed by an error text.
                        state[12] = dis.readInt();
			
                        if (state[12] == 0) {
                            
                            switch(state[9]) {
                                case 1:
                                    // After account creation the loop stops and message 162 with
                                    // the name is shown; its OK goes to the main menu -1 through
                                    // state[15].
                                    saveScores();
                                    accountCreated = true;
                                    state[15] = -1;
                                    state[19] = 8;
                                    texts[11] = Strings.format(162, new String[] { texts[1] });
                                    state[9] = 0;
                                    break;
                                case 2:
                                case 5:
                                case 6:
                                    // Login-style replies carry a token; saving it lets later
                                    // sessions skip login, and the counter restarts at 1 before
                                    // the report.
                                    state[6] = 1;
                                    texts[3] = dis.readUTF();
                                    saveScores();
                                    state[9] = 3;
                                    break;
                                case 3:
                                    // A delivered report clears the pending totals and advances
                                    // the counter before the leaderboard is fetched.
                                    state[7] = 0;
                                    state[8] = 0;
                                    state[6]++;
                                    saveScores();
                                    state[9] = 4;
                                    break;
                                case 4:
                                    {
                                        texts[0] = dis.readUTF();
                                        state[5] = dis.readInt() ;
                                        state[4] = dis.readInt() ;
                                        state[2] = dis.readInt() ;
                                        state[3] = dis.readInt() ;
                                        int table = 0;
                                        // Sized for state[0] + 1 tables of at most 6 rows and
                                        // state[1] + 2 columns; larger replies throw and show the
                                        // error screen.
                                        leaderboard = new String[state[0] + 1][6][state[1] + 2];
                                        // Tables follow while the server sends true; note each
                                        // header carries slot 3 before slot 2.
                                        while ( dis.readBoolean() ) {
                                            leaderboardInfo[table][0] = dis.readInt() ;
                                            leaderboardInfo[table][1] = dis.readInt() ;
                                            leaderboardInfo[table][3] = dis.readInt() ;
                                            leaderboardInfo[table][2] = dis.readInt() ;

                                            for ( int row = 0; row < leaderboardInfo[table][0]; row++ ) {
                                                for ( int column = 0; column < leaderboardInfo[table][1]; column++ ) {
                                                    leaderboard[table][row][column] = dis.readUTF() ;
                                                }
                                            }
                                            table++;
                                        }

                                        saveScores();
                                        showLocal = false;
                                        // Ends the loop on the table list, now with the two extra
                                        // online entries.
                                        state[19] = -3;
                                        state[9] = 0;
                                        break;
                                    }
                                default:
                                    state[9] = 0;
                                    break;
                            }
                        } else {
                            // The server error text is shown on error screen 7.
                            texts[10] = dis.readUTF();
                            state[19] = 7;
                            texts[11] = texts[10];
                            state[9] = 0;
                        }
                    }
                    else {
                        state[9] = 0;
                    }
                }

            }
            catch( Exception e ) {
                synchronized( this ) {
                    // state[12] is the status read most recently; after 100 or 200 the token and
                    // texts[4] are cleared and saved so the next report asks for a login again.
                    if ( !cancelled && ( state[12] == 100 || state[12] == 200 ) ) {
                        texts[3] = "";
                        texts[4] = "";
                        saveScores();
                    }
                    state[19] = 7;
                    texts[11] = texts[10];
                }
                state[9] = 0;
            }

            try {
                // dis is still null if the failure came before a reply; the null access is caught
                // and ignored.
                dis.close();
            }
            catch( Exception e ) { }

            dis = null;

            try {
                httpconn.close();
            } catch( Exception e ) {}
                
            httpconn = null;

        }

        // Restores commands and lets the next handleEvent draw the screen the loop chose.
        REGISTRY.setCommandsEnabled( true );

        canUpdate = true;
        FormRenderer.setSelectedIndex( 0 );

        worker = null;

        System.gc() ;

    }

    /**
     * Sets defaults that loadScores then overwrites from the record when one is stored.
     */
    private void initOnline() {
        texts[0] = "";
        texts[11] = "";
        texts[3] = "";
        texts[1] = "";
        texts[12] = "YOUR_GAME_ID";
        texts[13] = "yes";
        texts[5] = "" + GameConfig.accountInfo;
        texts[6] = "" + GameConfig.clientInfo;
        texts[7] = "" + System.getProperty("microedition.locale");

        layout = MIDLET.getLeaderboardLayout();
	
        // For three tables whose rows are {title, col1, col2}, state[0] is 3 and state[1] is 2.
        state[0] = layout.length;
        state[1] = layout[0].length - 1;

        highScores = new int[state[0]][2][state[1]];
        leaderboardInfo = new int[ ( state[0] + 1 ) ][4];
        state[21] = 0;
        state[22] = state[0] - 1;

        loadScores();
    }

    /**
     * Builds the online screen for state[19]: negative codes set up their own list or input form,
     * 3 to 8 share the message form at the end, and 1 and 2 only record state[20] for
     * clearSession.
     */
    private void updateOnlineScreen() {
        if ( commands != null ) {
            for ( int i = 0; i < commands.length; i++ ) {
                REGISTRY.removeCommand( commands[i] );
            }
        }
        commands = null;
        int titleId = 0;

        switch ( state[19] ) {
            case -4:
                // Input form whose prompt is string state[14]; the name prompts 158 and 159 start
                // with the stored name, and prompt 181 starts with string 180 plus the input hint.
                FormRenderer.initForm( null, Strings.get( state[14] ), 0, 0, 0, -1, -1, null );
                commands = new Command[] { new Command( Strings.get( 5 ), Command.OK, 1 ), new Command( Strings.get( 7 ), Command.BACK, 1 ) };
                if ( state[14] != 158 && state[14] != 159 ) {
                    if ( state[14] == 181 ) {
                        GameConfig.setInputText( 0, Strings.get( 180 ) + ( GameConfig.inputHint == null ? "" : GameConfig.inputHint ) );
                        GAME_CANVAS.showForm( 3, 1, commands );
                    } else {
                        GameConfig.setInputText( 0, "" );
                        GAME_CANVAS.showForm( 3, 1, commands );
                    }
                } else {
                    GameConfig.setInputText( 0, texts[1] );
                    GAME_CANVAS.showForm( 3, 0, commands );
                }
                state[17] = -1;
                break;
            case -3:
                {
                    // Local view lists one entry per table; after a download two more follow for
                    // the extra board at index state[0] and the summary at state[0] + 1.
                    int count = showLocal ? state[0] : state[0] + 2;
                    commands = new Command[] { new Command( Strings.get( 4 ), Command.OK, 1 ), new Command( Strings.get( 7 ), Command.BACK, 1 ) };
                    FormRenderer.initList( count, null, Strings.get( 147 ), 0, 0, 0, -1, -1, GameConfig.menuFooter );
                    for ( int i = 0; i < state[0]; i++ ) {
                        FormRenderer.setItem( i, null, Strings.get( layout[i][0] ), 0 );
                    }
                    if ( !showLocal ) {
                        FormRenderer.setItem( state[0], null, Strings.get( 174 ), 0 );
                        FormRenderer.setItem( state[0] + 1, null, Strings.get( 175 ), 0 );
                    }
                    GAME_CANVAS.showForm( 0, count, commands );
                    // Reopens the list on the table last viewed.
                    GameConfig.selectedIndex = state[13];
                    state[17] = -1;
                    break;
                }
            case -2:
                commands = new Command[] { new Command( Strings.get( 4 ), Command.OK, 1 ), new Command( Strings.get( 7 ), Command.BACK, 1 ) };
                FormRenderer.initList( 2, null, Strings.get( 147 ), 0, 0, 0, -1, -1, null );
                FormRenderer.setItem( 0, null, Strings.get( 165 ), 0 );
                FormRenderer.setItem( 1, null, Strings.get( 166 ), 0 );
                GAME_CANVAS.showForm( 0, 2, commands );
                GameConfig.selectedIndex = 0;
                state[17] = -1;
                break;
            case -1:
                {
                    // Main menu; when not logged in the count is 3, so the name entry at index 2
                    // is overwritten by entry 151 at count - 1.
                    int count = !texts[3].equals( "" ) ? 4 : 3;
                    commands = new Command[] { new Command( Strings.get( 4 ), Command.OK, 1 ), new Command( Strings.get( 7 ), Command.BACK, 1 ) };
                    FormRenderer.initList( count, null, Strings.get( 147 ), 0, 0, 0, -1, -1, GameConfig.menuFooter );
                    FormRenderer.setItem( 0, null, Strings.get( 148 ), 0 );
                    FormRenderer.setItem( 1, null, Strings.get( 150 ), 0 );
                    FormRenderer.setItem( 2, null, Strings.get( 153 ) + " (" + texts[1] + ")", 0 );
                    FormRenderer.setItem( count - 1, null, Strings.get( 151 ), 0 );
                    GAME_CANVAS.showForm( 0, count, commands );
                    GameConfig.selectedIndex = 0;
                    // Back from the main menu goes to screen 2, which leaves this screen.
                    state[17] = 2;
                    break;
                }
            case 1:
                // Screens 1 and 2 draw nothing here; clearSession does the switch.
                state[20] = 1;
                break;
            case 2:
                state[20] = 2;
                break;
            case 3:
                titleId = 154;
                texts[11] = Strings.get( 155 );
                state[17] = -1;
                commands = new Command[] { new Command( Strings.get( 8 ), Command.CANCEL, 1 ) };
                break;
            case 4:
                // With a single local table there is nothing to cycle, so only Back is offered;
                // otherwise OK cycles tables and Back returns to list -3.
                titleId = getTitleId();
                texts[11] = buildLeaderboardText();
                if ( state[0] <= 1 && showLocal ) {
                    commands = new Command[] { new Command( Strings.get( 7 ), Command.BACK, 1 ) };
                    state[17] = -1;
                    break;
                }
                commands = new Command[] { new Command( Strings.get( 176 ), Command.OK, 1 ), new Command( Strings.get( 7 ), Command.BACK, 1 ) };
                state[17] = -3;
                break;
            case 5:
                titleId = 172;
                state[17] = -1;
                texts[11] = Strings.get( 173 );
                commands = new Command[] { new Command( Strings.get( 5 ), Command.OK, 1 ), new Command( Strings.get( 7 ), Command.BACK, 1 ) };
                break;
            case 6:
                titleId = 151;
                texts[11] = Strings.format( 152, new String[] { Strings.get( 0 ) } );
                commands = new Command[] { new Command( Strings.get( 7 ), Command.BACK, 1 ) };
                state[17] = -1;
                break;
            case 7:
                titleId = 156;
                if ( texts[11] == null ) {
                    texts[11] = "";
                }
                // The text holds backslash-n pairs, not newline characters, like every text built
                // here.
                texts[11] = Strings.get( 157 ) + "\\n\\n" + texts[11];
                state[17] = -1;
                commands = new Command[] { new Command( Strings.get( 7 ), Command.BACK, 1 ) };
                break;
            case 8:
                titleId = 163;
                // Back goes to screen 2 and leaves; OK goes to state[15] through
                // handleOnlineAction.
                state[17] = 2;
                if ( accountCreated ) {
                    commands = new Command[] { new Command( Strings.get( 5 ), Command.OK, 1 ) };
                    break;
                }
                commands = new Command[] { new Command( Strings.get( 5 ), Command.OK, 1 ), new Command( Strings.get( 7 ), Command.BACK, 1 ) };
                break;
            default:
                break;
        }

        // Negative screens already called showForm above, so only the selection is reset; message
        // screens other than 2 get a form titled titleId showing texts[11].
        if ( state[19] < 0 ) {
            FormRenderer.setSelectedIndex( 0 );
        } else if ( state[19] != 2 ) {
            GAME_CANVAS.showForm( 1, 1, commands );
            FormRenderer.initForm( null, Strings.get( titleId ), 0, 0, 0, -1, -1, null );
            FormRenderer.setText( texts[11] );
        }

        // Clears the message so it does not reappear on a later screen, and records the screen
        // shown for action dispatch.
        texts[11] = "";
        state[18] = state[19];

        // Blocks rebuilds until a command, action or the worker end sets it again.
        canUpdate = false;
    }

    private void handleOnlineAction() {
        // Index of the list entry under the cursor, read when the action runs.
        int selected = GameConfig.selectedIndex;

        switch ( state[18] ) {
            case -4:
                // Two prompt chains: 158 takes the name then 160 and starts a login, and 159 takes
                // the name then 181 and starts account creation.
                switch ( state[14] ) {
                    case 158:
                        texts[1] = GameConfig.getInputText( 0 );
                        state[19] = -4;
                        state[14] = 160;
                        break;
                    case 159:
                        texts[1] = GameConfig.getInputText( 0 );
                        state[19] = -4;
                        state[14] = 181;
                        break;
                    case 160:
                        texts[4] = GameConfig.getInputText( 0 );
                        state[9] = 2;
                        startWorker();
                        break;
                    case 181:
                        texts[2] = GameConfig.getInputText( 0 );
                        state[9] = 1;
                        startWorker();
                        break;
                    default:
                        break;
                }
                break;
            case -3:
                state[19] = 4;
                state[13] = selected;
                break;
            case -2:
                // Entry 1 starts the login chain; entry 0 clears the stored account first and
                // starts the creation chain, each after a message screen.
                if ( selected == 1 ) {
                    state[19] = 8;
                    texts[11] = Strings.get( 170 );
                    state[15] = -4;
                    state[14] = 158;
                    break;
                }
                state[6] = 0;
                texts[2] = texts[3] = texts[4] = "";
                saveScores();
                state[19] = 8;
                texts[11] = Strings.get( 182 );
                state[15] = -4;
                state[14] = 159;
                break;
            case -1:
                // Entry 0 shows stored scores, through the table list when there is more than one
                // table.
                if ( selected == 0 ) {
                    showLocal = true;
                    if ( state[0] > 1 ) {
                        state[19] = -3;
                        break;
                    }
                    state[19] = 4;
                    break;
                }
                if ( selected == 1 ) {
                    if ( texts[3].equals( "" ) ) {
                        accountCreated = false;
                        texts[11] = Strings.get( 164 );
                        state[19] = 8;
                        state[15] = -2;
                        break;
                    }
                    state[9] = 3;
                    startWorker();
                    break;
                }
                // Entry 2 opens confirm screen 5 only when logged in; when not logged in entry 2
                // is entry 151, so screen 6 is shown.
                if ( selected == 2 && !texts[3].equals( "" ) ) {
                    state[19] = 5;
                    break;
                }
                state[19] = 6;
                break;
            case 4:
                state[13]++;
                // Wraps at state[0] locally and at state[0] + 2 online; with three tables online
                // the order is 0, 1, 2, 3, 4, 0.
                if ( state[13] >= state[0] && showLocal || state[13] >= state[0] + 2 ) {
                    state[13] = 0;
                }
                state[19] = 4;
                break;
            case 5:
                // Confirming screen 5 clears the token, counter and texts[4], saves, and returns
                // to the main menu.
                state[6] = 0;
                texts[3] = texts[4] = "";
                saveScores();
                state[19] = -1;
                break;
            case 8:
                // Continues to the screen stored with the message.
                state[19] = state[15];
                break;
            default:
                break;
        }

        canUpdate = true;
    }

    /**
     * Maps the selected index to a title: table titles below state[0], then 174 for the extra
     * board and 175 for the summary.
     */
    private int getTitleId() {
        
        if (state[13] < state[0])
            return layout[state[13]][0];
        if (state[13] == state[0])
            return 174;
        return 175;

    }

    /**
     * Builds the text for the selected index; table rows print the first two cells as "a. b:" and
     * format the rest as scores when they parse as integers.
     */
    private String buildLeaderboardText() {
        StringBuffer sb =  new StringBuffer("");
        int i,j;

        // The local view prints the slot 0 values, the column labels when there are several
        // columns, and the pending score total under string 167.
        if (showLocal) {
            for(i=0;i<1;i++) {
                for(j=0;j<state[1];j++) {
                    sb.append(" ");
                    sb.append(MIDLET.formatScore(state[13],j,highScores[state[13]][i][j]));
                    sb.append(" ");
                }
                sb.append("\\n");
            }
            if(state[1]>1) {
                sb.append("\\n");
                sb.append(Strings.get(177));
                sb.append("\\n");
                for(j=1;j<=state[1];j++) {
                    sb.append("  ");
                    sb.append(Strings.get(layout[state[13]][j]));
                }
            }

            sb.append("\\n\\n");
            sb.append(Strings.get(167));
            sb.append(": ");
            sb.append(state[8]);

        }
        else if(state[13]<state[0]) {
            for(i=0;i<leaderboardInfo[state[13]][0];i++) {
                sb.append(leaderboard[state[13]][i][0]);
                sb.append(". ");
                sb.append(leaderboard[state[13]][i][1]);
                sb.append(": ");
                // The column index passed to formatScore is the leaderboard column, starting at 2;
                // a cell that is not an integer is printed as sent.
                for(j=2;j<leaderboardInfo[state[13]][1];j++) {
                    try {
                        sb.append (MIDLET.formatScore(state[13],j,Integer.parseInt(leaderboard[state[13]][i][j])) + " ");
                    }
                    catch (NumberFormatException e) {
                        sb.append(leaderboard[state[13]][i][j]);
                    }
                }
                sb.append("\\n");
            }
            if(state[1]>1) {
                sb.append(Strings.get(177));
                sb.append("\\n");
                for(j=1;j<=state[1];j++) {
                    sb.append("  ");
                    sb.append(Strings.get(layout[state[13]][j]));
                }
            }
            sb.append("\\n\\n");
            // Footer string 171 takes this table's info slots 2 and 3, followed by the server
            // footer text.
            sb.append(Strings.format(171,new String[] {""+leaderboardInfo[state[13]][2],""+leaderboardInfo[state[13]][3]}));
            sb.append("\\n\\n");
            sb.append(texts[0]);

        }
        else if(state[13]==state[0]) {
            for(i=0;i<leaderboardInfo[state[13]][0];i++) {
                sb.append(leaderboard[state[13]][i][0]);
                sb.append(". ");
                sb.append(leaderboard[state[13]][i][1]);
                sb.append(": ");
                for(j=2;j<leaderboardInfo[state[13]][1];j++) {
                    try {
                        sb.append(MIDLET.formatScore(state[13],j,Integer.parseInt(leaderboard[state[13]][i][j])));
                    }
                    catch (NumberFormatException e) {
                        sb.append(leaderboard[state[13]][i][j]);
                    }
                }
                sb.append("\\n");
            }
            sb.append("\\n");
            sb.append(Strings.format(171,new String[] {""+leaderboardInfo[state[0]][2],""+leaderboardInfo[state[0]][3]}));
            sb.append("\\n\\n");
            sb.append(texts[0]);
        }

        else {
            sb.append(Strings.get(178));
            sb.append(": ");
            sb.append(texts[1]);
            sb.append("\\n\\n");
            sb.append(Strings.get(0));
            sb.append(" ");
            sb.append(Strings.get(168));
            sb.append(": ");
            sb.append(state[5]);
            sb.append("\\n");
            sb.append(Strings.get(169));
            sb.append(": ");
            sb.append(state[4]);
            sb.append("\\n\\n");
            sb.append(texts[0]);
        }
        return sb.toString();
    }

    /**
     * Sets up local arrays, at least one column even if the layout has only titles, then loads the
     * record or, if it does not exist, seeds it with "PLAYER" and zeros.
     */
    private void initLocal() {
        layout = MIDLET.getLeaderboardLayout();
        scoreNames = new String[layout.length][2];
        int columns = layout[0].length - 1;
        if (columns == 0) {
            columns = 1;
        }
        score = new int[columns];
        highScores = new int[layout.length][2][columns];
        try {
            DataInputStream stream = GameConfig.openRecordInput("ml");
            
            // A null stream means no stored record, so the defaults are written to create one.
            if (stream == null) {
                GameConfig.closeRecordStore();
                
                texts[1] = "PLAYER";
                
                for (int i = 0; i < highScores.length; i++) {
                    for (int j = 0; j < highScores[i].length; j++) {
                        scoreNames[i][j] = "PLAYER";
                        for (int k = 0; k < highScores[i][j].length; k++) {
                            highScores[i][j][k] = 0;
                        }
                    }
                }

                saveScores();
                return;
            }
            
            // The stream only served to test that the record exists; loadScores opens it again.
            stream.close();
            
            GameConfig.closeRecordStore();
            loadScores();
        } catch( Exception e ) {
        }
    }

    /**
     * Builds the local screen for state[19]: 45 table list, 46 name entry, 42 table view, 44 view
     * after a submission.
     */
    private void updateLocalScreen() {
        if ( commands != null ) {
            for ( int i = 0; i < commands.length; i++ ) {
                REGISTRY.removeCommand( commands[i] );
            }
            commands = null;
        }

        if ( state[19] == 45 ) {
            if ( layout.length != 1 ) {
                FormRenderer.initList( layout.length, null, Strings.get( 200 ), 0, 0, 0, -1, -1, null );
                for ( int i = 0; i < layout.length; i++ ) {
                    FormRenderer.setItem( i, null, Strings.get( layout[i][0] ), 0 );
                }
                state[17] = 2;
                commands = new Command[] { new Command( Strings.get( 4 ), Command.OK, 1 ), new Command( Strings.get( 7 ), Command.BACK, 1 ) };
                GAME_CANVAS.showForm( 0, layout.length, commands );
            } else {
                // With one table the list is skipped by rebuilding as screen 42 for table 0.
                state[13] = 0;
                state[19] = 42;
                this.updateLocalScreen();
            }
        } else if ( state[19] == 46 ) {
            FormRenderer.initForm( null, Strings.get( 202 ), 0, 0, 0, -1, -1, null );
            GameConfig.setInputText( 0, texts[1] );
            commands = new Command[] { new Command( Strings.get( 5 ), Command.OK, 1 ) };
            GAME_CANVAS.showForm( 3, 0, commands );
        } else if ( state[19] == 42 ) {
            state[17] = 2;
            FormRenderer.initForm( null, Strings.get( layout[state[13]][0] ), 0, 0, 0, -1, -1, "" );
            FormRenderer.setText( buildLocalScoreText() );
            commands = new Command[] { new Command( Strings.get( 7 ), Command.BACK, 1 ) };
            GAME_CANVAS.showForm( 1, 1, commands );
        } else if ( state[19] == 44 ) {
            state[17] = 2;
            FormRenderer.initForm( null, Strings.get( layout[state[13]][0] ), 0, 0, 0, -1, -1, "" );
            FormRenderer.setText( buildLocalScoreText() );
            commands = new Command[] { new Command( Strings.get( 7 ), Command.BACK, 1 ) };
            GAME_CANVAS.showForm( 1, 1, commands );
        }

        // Back from a table view returns to the list when there are several tables, otherwise
        // leaves through screen 2.
        if ( state[19] == 42 ) {
            if ( layout.length != 1 ) {
                state[17] = 45;
            } else {
                state[17] = 2;
            }
        }
        if ( state[19] == 2 ) {
            state[20] = 2;
        }
        if ( state[19] == 1 ) {
            state[20] = 1;
        }
        state[18] = state[19];
    }

    /**
     * On the table list it opens the selected table; on name entry it stores the score under the
     * typed name and shows screen 44.
     */
    private void handleLocalAction() {
        int selected = GameConfig.selectedIndex;
        switch ( state[18] ) {
            case 45:
                state[13] = selected;
                state[19] = 42;
                return;
            case 46:
                state[19] = 44;
                texts[1] = GameConfig.getInputText( 0 );
                insertScore( score, texts[1] );
                break;
            default:
                break;
        }
    }

    private String buildLocalScoreText() {
        StringBuffer sb = new StringBuffer();
        // The placement line appears only right after a submission: rank 1 uses string 195, and
        // otherwise string 196 is used.
        if ( rank <= 1 && scoreSubmitted ) {
            sb.append( Strings.format( 195, new String[] { "" + rank } ) + "\\n" );
        } else if ( scoreSubmitted ) {
            sb.append( Strings.format( 196, new String[] { "1" } ) + "\\n" );
        }
        // Column labels are printed only when the table has more than one column.
        if ( layout[state[13]].length > 2 ) {
            sb.append( "  " );
            for ( int i = 1; i < layout[state[13]].length; i++ ) {
                sb.append( Strings.get( layout[state[13]][i] ) + "  " );
            }
            sb.append( "\\n" );
        }
        for ( int i = 0; i < 1; i++ ) {
            for ( int j = 0; j < highScores[state[13]][i].length; j++ ) {
                sb.append( "  " + MIDLET.formatScore( state[13], j, highScores[state[13]][i][j] ) );
            }
            if ( i < 0 ) {
                sb.append( "\\n" );
            }
        }
        // Viewing the table again afterwards omits the placement line.
        scoreSubmitted = false;
        return sb.toString();
    }

    /**
     * Places a copy of the row so later changes to the shared score array do not alter the table;
     * for slot 0 at 100, new 150 and rank 2, slot 1 gets 100, slot 0 gets 150 and rank becomes 1.
     */
    private void insertScore(int[] newScore, String name) {
        int[] copy = new int[newScore.length];
        for (int n = 0; n < newScore.length; n++) {
            copy[n] = newScore[n];
        }
        int inserted = 0;
        // Runs once with n = 0; inserted stops the second test from also placing the row.
        for (int n = 0; n >= 0; n--) {
            if (newScore[0] > highScores[state[13]][n][0] && inserted == 0) {
                highScores[state[13]][n + 1] = highScores[state[13]][n];
                scoreNames[state[13]][n + 1] = scoreNames[state[13]][n];
                rank--;
                if (n == 0) {
                    highScores[state[13]][n] = copy;
                    scoreNames[state[13]][n] = name;
                    inserted = 1;
                }
            }
            // A score that does not beat slot 0 goes into slot 1, which saveScores does not write
            // in local mode.
            if (newScore[0] <= highScores[state[13]][n][0] && inserted == 0) {
                highScores[state[13]][n + 1] = copy;
                scoreNames[state[13]][n + 1] = name;
                inserted = 1;
            }
        }
        saveScores();
    }

    /**
     * The record layout depends on the mode and must be read in the same order saveScores writes
     * it; any failure is ignored, keeping values read so far and defaults for the rest.
     */
    private void loadScores() {
        try {
            DataInputStream input = GameConfig.openRecordInput( "ml" ) ;

            if ( localMode ) {
                texts[ 1 ] = input.readUTF() ;

                for ( int i = 0; i < layout.length; i++ ) {
                    for ( int j = 0; j < 1; j++ ) {
                        scoreNames[ i ][ j ] = input.readUTF() ;

                        for ( int k = 0; k < highScores[ i ][ j ].length; k++ ) {
                            highScores[ i ][ j ][ k ] = input.readInt();
                        }
                    }
                }
            }
            else {
                // Online layout: report counter, pending count and sum, name, token, then both
                // slots of every table.
                state[ 6 ] = input.readInt() ;
                state[ 7 ] = input.readInt() ;
                state[ 8 ] = input.readInt() ;
                texts[ 1 ] = input.readUTF() ;
                texts[ 3 ] = input.readUTF() ;

                for ( int i = 0; i < state[ 0 ]; i++ ) {
                    for ( int j = 0; j < highScores[ 0 ].length; j++ ) {
                        for ( int k = 0; k < state[ 1 ]; k++ ) {
                            highScores[ i ][ j ][ k ] = input.readInt();
                        }
                    }
                }
            }

            input.close() ;

            GameConfig.closeRecordStore() ;
        } catch( Exception e ) {
        }
    }

    /**
     * Writes the record for the current mode in the order loadScores reads it; local mode stores
     * only slot 0 of each table, and errors are ignored.
     */
    private void saveScores() {
        try {
            DataOutputStream output = GameConfig.openRecordOutput( "ml" ) ;

            if ( localMode ) {
            
                output.writeUTF( texts[ 1 ] ) ;
        
                for ( int i = 0; i < layout.length; i++ ) {
                    for ( int j = 0; j < 1; j++ ) {
                        output.writeUTF( scoreNames[ i ][ j ] ) ;

                        for ( int k = 0; k < highScores[ i ][ j ].length; k++ ) {
                            output.writeInt( highScores[ i ][ j ][ k ] );
                        }
                    }
                }
            }
            else {
            
                output.writeInt( state[ 6 ] ) ;
                output.writeInt( state[ 7 ] ) ;
                output.writeInt( state[ 8 ] ) ;
                output.writeUTF( texts[ 1 ] ) ;
                output.writeUTF( texts[ 3 ] ) ;

                for ( int i = 0; i < state[ 0 ]; i++ ) {
                    for ( int j = 0; j < highScores[ 0 ].length; j++ ) {
                        for ( int k = 0; k < state[ 1 ]; k++ ) {
                            output.writeInt( highScores[ i ][ j ][ k ] );
                        }
                    }
                }
            }
            
            output.close() ;
            
            GameConfig.closeRecordStore() ;
        } catch( Exception e ) {
        }
    }
}
