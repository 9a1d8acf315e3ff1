/*
 * Runs a small line-based command script held as a byte buffer. runSection finds a line "[id]" and
 * then executes each following line until a "return" line or the end of the buffer. Each line of
 * the form name(args) is split into a Vector, and the name is mapped to its position in a
 * command-name table loaded from a config resource; executeCommand then dispatches on that number.
 * One command turns its argument into groups of operand, comparison, value and link tokens and
 * evaluates them. That leaves a pass/fail flag which decides whether the next brace-delimited
 * block runs or is skipped. All parse and evaluation state lives in instance fields of one shared
 * instance, so each command reads what the previous one left behind.
 */
package app.script;

import game.client.net.ConnectionManager;
import app.game.GameWorld;
import app.command.CommandQueue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

public class CommandScript
{
    private int Pos;
    /**
     * One slot per condition of the current evalCommands table; only conditions followed by an ||
     * link write to it, in order, through resultNdx.
     */
    private boolean[] result;
    /**
     * Outcome of the most recent evalCommands, read by runSection to decide whether a { } block
     * runs; evalCommands resets it, runSection does not.
     */
    private boolean Association;
    /**
     * Command names indexed by command number; slot 0 is never filled, so indexOfCommand's default
     * of 0 for an unknown name matches no case in executeCommand.
     */
    private String[] CmdList;
    /**
     * Size of CmdList; loadCommands fills keys 1 to CmdListNum-1, which is 15 entries.
     */
    private int CmdListNum=16;  // ++1 because counting begins in 1

    /**
     * Scratch counter shared by readLine, indexOfCommand and loadCommands; each resets it before
     * use, so no value carries over between them.
     */
    private int count;
    /**
     * Next free slot in result; set to 0 at the start of every evalCommands.
     */
    private int resultNdx;
    /**
     * Number of conditions that passed while followed by an && link.
     */
    private int andCnt;

    private static CommandScript instance = null;

    /**
     * Offset where the next unread line starts; runSection resets it to 0 so every section search
     * starts at the start of the buffer.
     */
    private int lineStartIndex;
    /**
     * Offset readLine starts scanning from; runSection copies lineStartIndex into it before every
     * read.
     */
    private int previousIndex;
    private byte[] script = null;
    /**
     * Read position in readLine's copy buffer; kept equal to lineStartIndex after each line.
     */
    private int copIndex;
    private RecordParser config;
    
    /**
     * Left side of each comparison. evalEqual and evalNotEqual compare it as a string, while the
     * ordering comparisons parse it with Integer.parseInt and throw NumberFormatException unless
     * it holds an integer.
     */
    private String condition;
    /**
     * Link after the current condition, "&&" or "||"; the comparisons read it to decide how to
     * record a pass or a fail.
     */
    private String targetID;
    /**
     * Tokens of the line being executed: slot 0 holds the command number as a string and later
     * slots hold its arguments. evalCommands replaces it with its condition table, so handlers
     * read whichever Vector is current.
     */
    private Vector commandBlock;
    /**
     * Start of the condition group the next comparison evaluates; copied from branchIndex in
     * evalCommands.
     */
    private int tableIndex;     //.for compare
    /**
     * Start of the group after the one just evaluated; each comparison sets it to its group start
     * plus 4.
     */
    private int branchIndex;    //.for compare

    /**
     * Private so getInstance controls creation; the command table is loaded there, not here.
     */
    private CommandScript() 
    { 
        Association = false; 
        resultNdx = 0;
        andCnt = 0;
        Pos = 0;
    }

    /**
     * Process a set of comparison commands.
     */
    private void evalCommands() 
    {
        // Takes the single argument of the current line and rebuilds commandBlock as a condition
        // table; the line's own Vector is discarded.
        String cmdParam = (String) commandBlock.elementAt(1);
        commandBlock = null;

        commandBlock = new Vector( );
        Association = false;
        int previousIdx, currentIdx;
        previousIdx = currentIdx = 0;
        int idxLinked = 0;

        // Splits on single spaces into groups of four: operand command, comparison command,
        // compared value and link command, with the last group lacking a link. Token positions 2,
        // 6, 10 and so on stay raw, and the others go through indexOfCommand. Example "a b c d e f
        // g" gives [n(a), n(b), "c", n(d), n(e), n(f), "g"], size 7, where "g" is added raw by the
        // no-space branch below.
        while( (currentIdx = cmdParam.indexOf(' ')) != -1 ) {
            if(previousIdx == 2 + (idxLinked * 4)) {
                
                String tmp = cmdParam.substring( 0, currentIdx );   // Get the compared value

                commandBlock.addElement(tmp);
                cmdParam   = cmdParam.substring(currentIdx + 1); 
                idxLinked++;
            } else {
                
                String tmp = cmdParam.substring(0, currentIdx);
            	
                tmp = indexOfCommand( tmp );
                commandBlock.addElement(tmp);
                
                cmdParam = cmdParam.substring( currentIdx+1 );
                int leftIdx = cmdParam.indexOf(' ');
                
                // When no space is left, the rest of the text is the last compared value, so it is
                // stored raw and the outer loop ends on its next test.
                if(leftIdx == -1)
                {
                    tmp = cmdParam;
                    commandBlock.addElement(tmp);
                }
            }
            previousIdx++;
        }
        
        int tableSize = commandBlock.size( );
        // (size + 1) / 4 counts conditions because the last group has only three entries: size 3
        // gives 1, size 7 gives 2.
        result = new boolean[(tableSize + 1) / 4];
        resultNdx = 0;
        andCnt = 0;
        int index = 1;
        tableIndex = 0;
        branchIndex = 0;
        String cmdNum;

        // Runs the comparison command at offsets 1, 5, 9 and so on. Each comparison executes its
        // group's operand and link commands, records its outcome and moves branchIndex on by 4,
        // which the next pass copies into tableIndex.
        while (index < tableSize) 
        {
            if (index < tableSize) 
            {
                tableIndex = branchIndex;
                cmdNum = (String) commandBlock.elementAt(index);
                executeCommand(cmdNum);
            } 

            index += 4;
        }
        
        // Counts the leading true entries in result, that is, leading || links whose condition
        // passed.
        int i = 0;
        while(i < result.length) 
        {
            if(result[i]) 
                i++;
            else
                break;
        }

        // Overrides the final group's outcome only when at least one leading || passed and andCnt
        // equals conditions minus (resultNdx - 1). With 2 conditions and resultNdx 1 that needs
        // andCnt == 2. Otherwise Association keeps what the final comparison set.
        if (i > 0) 
        {
            if (andCnt == ((tableSize + 1) / 4) - (resultNdx - 1)) 
            {
                Association = true;
            }
        }
    }
    
    /**
     * Clears the buffers of the shared instance and drops it, so the next getInstance builds a
     * fresh one and reloads the command table; references taken earlier still point to the cleared
     * object.
     */
    public static void releaseInstance( )
    {
        if ( instance != null )
        {
            instance.script = null;
            instance.CmdList = null;
            
            instance = null;
        }
    }
    
    /**
     * Evaluates the group starting at tableIndex with condition > value, both parsed as int. It
     * first executes the group's operand command (offset 0) and, if present, its link command
     * (offset 3), so condition and targetID are current before the test. A final group with no
     * link sets Association directly; otherwise && counts a pass in andCnt and || records the
     * outcome in result. Each of those paths stops after one group and points branchIndex at the
     * next.
     */
    private void evalGreaterThan() 
    {
        int tableSize = commandBlock.size( );
        int branchCnt = tableIndex;
        for (; branchCnt < tableSize; branchCnt += 4)
        {
            // A link exists only when offset 3 lies inside the table; for the final group only the
            // operand command runs.
            if (branchCnt+3 < tableSize) 
            {
                String cmdNum = ((String) commandBlock.elementAt(branchCnt));
                executeCommand(cmdNum);
                
                // Loop again for commands after the first
                String tmp = ((String) commandBlock.elementAt(branchCnt + 3));
                executeCommand(tmp);
            } 
            else if(branchCnt < tableSize) 
            {
                String cmdNum = ((String) commandBlock.elementAt(branchCnt));
                executeCommand(cmdNum);
            }
            
            // Example: operand command 14 sets condition to "10"; against value "5", 10 > 5
            // passes.
            if (Integer.parseInt(condition) > Integer.parseInt(commandBlock.elementAt(branchCnt + 2).toString())) 
            {
                if(branchCnt + 3 >= tableSize) 
                {
                    Association = true;
                    break;
                } 
                else 
                {
                    // A passing && condition only raises andCnt; result is left untouched.
                    if(targetID.equals("&&")) 
                    {
                        andCnt++;
                        branchIndex = branchCnt + 4;;
                        break;
                    } 
                    else if(targetID.equals("||")) 
                    {
                        result[resultNdx] = true;
                        resultNdx++;
                        branchIndex = branchCnt + 4;;
                        break;
                    }
                }
            } 
            else 
            {
                if(branchCnt + 3 >= tableSize) 
                {
                    Association = false;
                    break;
                } 
                else 
                {
                    // A failing && condition records nothing and only moves on to the next group.
                    if(targetID.equals("&&")) 
                    {
                        branchIndex = branchCnt + 4;
                        break;
                    } 
                    else if(targetID.equals("||")) 
                    {
                        result[resultNdx] = false;
                        resultNdx++;
                        branchIndex = branchCnt + 4;
                        break;
                    }
                }
            }
        } // for    
    }

    /**
     * Same group walk as evalGreaterThan using condition >= value on parsed ints; condition "10"
     * against value "10" passes here and fails there.
     */
    private void evalGreaterEqual() 
    {
        int tableSize = commandBlock.size( );
        int branchCnt = tableIndex;
        for (; branchCnt < tableSize; branchCnt += 4) {
            if (branchCnt + 3 < tableSize) 
            {
                String cmdNum = ((String) commandBlock.elementAt(branchCnt));
                executeCommand(cmdNum);
                
                // Loop again for commands after the first
                String tmp = ((String) commandBlock.elementAt(branchCnt + 3));
                executeCommand(tmp);
            } 
            else if(branchCnt < tableSize) 
            {
                String cmdNum = ((String) commandBlock.elementAt(branchCnt));
                executeCommand(cmdNum);
            }

            if (Integer.parseInt(condition) >= Integer.parseInt(commandBlock.elementAt(branchCnt + 2).toString())) 
            {
                if(branchCnt + 3 >= tableSize) 
                {
                    Association = true;
                    break;
                } 
                else 
                {
                    if(targetID.equals("&&")) 
                    {
                        andCnt++;
                        branchIndex = branchCnt + 4;;
                        break;
                    } 
                    else if(targetID.equals("||")) 
                    {
                        result[resultNdx] = true;
                        resultNdx++;
                        branchIndex = branchCnt + 4;;
                        break;
                    }
                }
            } 
            else 
            {
                if(branchCnt + 3 >= tableSize) 
                {
                    Association = false;
                    break;
                } 
                else 
                {
                    if(targetID.equals("&&")) 
                    {
                        branchIndex = branchCnt + 4;
                        break;
                    } 
                    else if(targetID.equals("||")) 
                    {
                        result[resultNdx] = false;
                        resultNdx++;
                        branchIndex = branchCnt + 4;
                        break;
                    }
                }
            }
        } // for    
    }

    /**
     * Same group walk as evalGreaterThan, but condition and value are compared as strings with
     * equals, so "10" and "010" differ and a non-numeric operand such as "none" causes no parse
     * error.
     */
    private void evalEqual() 
    {
        int tableSize = commandBlock.size( );
        int branchCnt = tableIndex;
        for (; branchCnt < tableSize; branchCnt += 4)
        {
            if (branchCnt + 3 < tableSize) 
            {
                String cmdNum = ((String) commandBlock.elementAt(branchCnt));
                executeCommand(cmdNum);
                
                // Loop again for commands after the first
                String tmp = ((String) commandBlock.elementAt(branchCnt + 3));
                executeCommand(tmp);
            } 
            else if(branchCnt < tableSize) 
            {
                String cmdNum = ((String) commandBlock.elementAt(branchCnt));
                executeCommand(cmdNum);
            }

            if (condition.equals(commandBlock.elementAt(branchCnt + 2).toString())) 
            {
                if(branchCnt + 3 >= tableSize) 
                {
                    Association = true;
                    break;
                } 
                else 
                {
                    if(targetID.equals("&&")) 
                    {
                        andCnt++;
                        branchIndex = branchCnt + 4;;
                        break;
                    } 
                    else if(targetID.equals("||")) 
                    {
                        result[resultNdx] = true;
                        resultNdx++;
                        branchIndex = branchCnt + 4;;
                        break;
                    }
                }
            } 
            else 
            {
                if(branchCnt + 3 >= tableSize) 
                {
                    Association = false;
                    break;
                } 
                else 
                {
                    if(targetID.equals("&&")) 
                    {
                        branchIndex = branchCnt + 4;
                        break;
                    } 
                    else if(targetID.equals("||")) 
                    {
                        result[resultNdx] = false;
                        resultNdx++;
                        branchIndex = branchCnt + 4;
                        break;
                    }
                }
            }
        } // for

    }
    
    /**
     * Mirror of evalEqual: the group passes when the strings differ, so with condition "none" any
     * value other than "none" passes.
     */
    private void evalNotEqual() 
    {
        int tableSize = commandBlock.size( );
        int branchCnt = tableIndex;
        for (; branchCnt < tableSize; branchCnt += 4) 
        {
            if (branchCnt + 3 < tableSize) 
            {
                String cmdNum = ((String) commandBlock.elementAt(branchCnt));
                executeCommand(cmdNum);
                
                // Loop again for commands after the first
                String tmp = ((String) commandBlock.elementAt(branchCnt + 3));
                executeCommand(tmp);
            } 
            else if(branchCnt < tableSize) 
            {
                String cmdNum = ((String) commandBlock.elementAt(branchCnt));
                executeCommand(cmdNum);
            }
            
            if (!condition.equals( commandBlock.elementAt(branchCnt + 2).toString() ) ) 
            {
                if(branchCnt + 3 >= tableSize) 
                {
                    Association = true;
                    break;
                } 
                else 
                {
                    if(targetID.equals("&&")) 
                    {
                        andCnt++;
                        branchIndex = branchCnt + 4;;
                        break;
                    } 
                    else if(targetID.equals("||")) 
                    {
                        result[resultNdx] = true;
                        resultNdx++;
                        branchIndex = branchCnt + 4;;
                        break;
                    }
                }
            } 
            else 
            {
                if(branchCnt + 3 >= tableSize) 
                {
                    Association = false;
                    break;
                } 
                else 
                {
                    if(targetID.equals("&&")) 
                    {
                        branchIndex = branchCnt + 4;
                        break;
                    } 
                    else if(targetID.equals("||")) 
                    {
                        result[resultNdx] = false;
                        resultNdx++;
                        branchIndex = branchCnt + 4;
                        break;
                    }
                }
            }
        } // for
    }

    /**
     * Same group walk with condition < value on parsed ints; condition "10" against "12" passes.
     */
    private void evalLess() 
    {
        int tableSize = commandBlock.size( );
        int branchCnt = tableIndex;
        for (; branchCnt < tableSize; branchCnt += 4)
        {
            if (branchCnt + 3 < tableSize) 
            {
                String cmdNum = ((String) commandBlock.elementAt(branchCnt));
                executeCommand(cmdNum);
                
                // Loop again for commands after the first
                String tmp = ((String) commandBlock.elementAt(branchCnt + 3));
                executeCommand(tmp);
            } 
            else if(branchCnt < tableSize) 
            {
                String cmdNum = ((String) commandBlock.elementAt(branchCnt));
                executeCommand(cmdNum);
            }
            
            if (Integer.parseInt(condition) < Integer.parseInt(commandBlock.elementAt(branchCnt + 2).toString())) 
            {
                if(branchCnt + 3 >= tableSize) 
                {
                    Association = true;
                    break;
                } 
                else 
                {
                    if(targetID.equals("&&")) 
                    {
                        andCnt++;
                        branchIndex = branchCnt + 4;;
                        break;
                    } 
                    else if(targetID.equals("||")) 
                    {
                        result[resultNdx] = true;
                        resultNdx++;
                        branchIndex = branchCnt + 4;;
                        break;
                    }
                }
            } 
            else 
            {
                if(branchCnt + 3 >= tableSize) 
                {
                    Association = false;
                    break;
                } 
                else 
                {
                    if(targetID.equals("&&")) 
                    {
                        branchIndex = branchCnt + 4;
                        break;
                    } 
                    else if(targetID.equals("||")) 
                    {
                        result[resultNdx] = false;
                        resultNdx++;
                        branchIndex = branchCnt + 4;
                        break;
                    }
                }
            }  	
        }
    }

    /**
     * Same group walk with condition <= value on parsed ints; a group passes here exactly when
     * evalGreaterThan would fail it.
     */
    private void evalLessEqual() 
    {
        int tableSize = commandBlock.size( );
        int branchCnt = tableIndex;
        for (; branchCnt < tableSize; branchCnt += 4) 
        {
            if (branchCnt + 3 < tableSize) 
            {
                String cmdNum = ((String) commandBlock.elementAt(branchCnt));
                executeCommand(cmdNum);
                
                // Loop again for commands after the first
                String tmp = ((String) commandBlock.elementAt(branchCnt + 3));
                executeCommand(tmp);
            } 
            else if(branchCnt < tableSize) 
            {
                String cmdNum = ((String) commandBlock.elementAt(branchCnt));
                executeCommand(cmdNum);
            }
            
            if (Integer.parseInt(condition) <= Integer.parseInt(commandBlock.elementAt(branchCnt + 2).toString())) 
            {
                if(branchCnt + 3 >= tableSize) 
                {
                    Association = true;
                    break;
                } 
                else 
                {
                    if(targetID.equals("&&")) 
                    {
                        andCnt++;
                        branchIndex = branchCnt + 4;;
                        break;
                    } 
                    else if(targetID.equals("||")) 
                    {
                        result[resultNdx] = true;
                        resultNdx++;
                        branchIndex = branchCnt + 4;;
                        break;
                    }
                }
            } 
            else 
            {
                if(branchCnt + 3 >= tableSize) 
                {
                    Association = false;
                    break;
                } 
                else 
                {
                    if(targetID.equals("&&")) 
                    {
                        branchIndex = branchCnt + 4;
                        break;
                    } 
                    else if(targetID.equals("||")) 
                    {
                        result[resultNdx] = false;
                        resultNdx++;
                        branchIndex = branchCnt + 4;
                        break;
                    }
                }
            }  	
        }
    }

    /**
     * Execute all commands in the section.
     */
    public void runSection(String id)
    {
        // Restarts reading at offset 0, so every call scans the whole buffer for its section
        // header.
        lineStartIndex = 0;
        copIndex = 0;

        // enableCmd turns on once the header is passed, forceRun marks lines inside a skipped { }
        // block, and nextLoop marks a brace line that is consumed without running.
        boolean enableCmd = false;
        boolean nextLoop = false;
        boolean forceRun = false;

        String onOff = null;
      
        while(true)
        {
        	nextLoop = false;
        	// readLine scans from previousIndex, so it must equal the current line start before
        	// each read.
        	previousIndex = lineStartIndex;
        	onOff = readLine();
        	// Null means no carriage return remains; text after the last one is never returned.
        	if (onOff == null)
        	{
        	    break;
        	}
        	// trim also removes the line feed that follows each carriage return in CRLF text, as
        	// well as surrounding spaces.
        	onOff = onOff.trim();

            if(enableCmd == true)
            {
                // Break if a return statement was encountered
                if(onOff.equals("return"))
                {
                    enableCmd = false;    
                    break;
                }    
                else
                {
                    // After a passing evalCommands, both braces are skipped and the lines between
                    // them run as usual.
                    if(Association == true)
                    {
                        if(onOff.equals("{") == true || onOff.equals("}") == true)
                        {
                            nextLoop = true;
                        }
                    }
                    else if(onOff.equals("{") == true) 
                    {
                        // With Association false, an opening brace starts skipping until the next
                        // closing brace; braces do not nest, so the first } ends the skip.
                        nextLoop = true;
                        forceRun = true;
                    }
                    else if(onOff.equals("}") == true)
                    {
                        nextLoop = true;
                        forceRun = false;
                    }   
                }
                
                // Execute a command if it's on and not part 
                // of a leftBracket / rightBracket block
                if(nextLoop == false && forceRun == false && onOff.length() > 0)
               	{
                    parseCommandLine(onOff);
                } 
            }

            // Toggle running when the section is reached
            if(onOff.equals("[" + id + "]") == true)
            {
                // Checked after the block above, so the header line itself is never parsed as a
                // command; later headers do not turn the section off.
                enableCmd = true;    
            }
        }
    } // public void runSection(String id)

    private void resetOperand() 
    {
        // The literal "none" can only be used by the string comparisons, because parseInt rejects
        // it.
        this.condition = "none";
    }

    /**
     * Linear, exact, case-sensitive search of CmdList that returns the matching position as a
     * decimal string; an unmatched name gives "0", and so does the null slot 0.
     */
    private String indexOfCommand(String str) 
    {
        int index = 0;
        count = 0;
        while(count < CmdList.length) 
        {
            if(str.equals(CmdList[count])) 
            {
                index = count;
                break;
            }
            count++;
        }
        return String.valueOf(index);
    }

    /**
     * Creates the shared instance on first use and loads command names from section "cmdlist" of
     * the bundled command resource before returning it.
     */
    public static CommandScript getInstance() 
    {
        if(instance == null) 
        {
            instance = new CommandScript();
            instance.loadCommands("/res/script/cmdscript.txt", "cmdlist");
        }
        return instance;
    }

    /**
     * Handler for command 13, taking the first three line arguments as strings; the last may carry
     * a leading space because parseCommandLine does not trim the final argument.
     */
    public void loadMap(String str, String x, String y) 
    {
        // Unless gameStage is 2, only mError is set and nothing is queued.
        if( GameWorld.getInstance().client.gameStage != 2  )
        {
            GameWorld.getInstance().client.mError = true;
            return;
        } 

        System.out.println("loadMap code: " + str + " x: " + x + " y: " + y);

        // These resets run before the enqueue, so request 152 with the map code and coordinates is
        // queued only after the client flag, player trail and connection manager have been reset.
        GameWorld.getInstance().client.stopCaching = false;
        GameWorld.getInstance().player.resetTrail();

        ConnectionManager.getInstance().reset();
        
        CommandQueue.getInstance().enqueue( 152, str, x, y, null, null, null );
    }
    
    /**
     * Tokenizes one script line into commandBlock and executes it. For "loadMap(5, 10, 20)", slot
     * 0 is the number found for "loadMap" and the arguments are "5", "10" and " 20", the last cut
     * at ')' without trim. A single-argument line such as "log(hello)" yields the command number
     * and the trimmed "hello".
     */
    private void parseCommandLine(String desc)
    {
        int index;
        commandBlock = new Vector( );

        index = desc.indexOf('(');

        if ( index != -1 )
        {
            String cmdParam = desc.substring( 0, index ).trim();               // Get the command name
            cmdParam = indexOfCommand( cmdParam );

            commandBlock.addElement( cmdParam );                            // Add the command index to the vector
        }

        index     = desc.indexOf('(');
        int rightBracket = desc.indexOf(')');

        if ((index != -1) && (rightBracket != -1))
        {
            // Any comma in the line, even outside the brackets, selects the multi-argument path.
            int dum = desc.indexOf(','); 
            if (dum != -1) 
            {
                desc = desc.substring(index + 1);

                // loop through and take substrings
                while (true)
                {
                    dum = desc.indexOf(',');
                    if (dum != -1)
                    {
                        String commandPackage = desc.substring(0, dum).trim();
                        commandBlock.addElement(commandPackage);
                        desc = desc.substring(dum + 1);                    
                    }
                    else
                    {
                        break;
                    }
                }

                // grab the last item left over and pop it in the vector
                commandBlock.addElement( desc.substring( 0, desc.indexOf(")") ) );
            }
            else
            {
                String commandPackage = desc.substring(index + 1, rightBracket).trim();
                commandBlock.addElement(commandPackage);
            }
        }

        // Slot 0 holds the command number when the line contains a '('.
        executeCommand( (String) commandBlock.elementAt(0) );            // Execute the command
    }

    /**
     * Load commands from a config file to be used by the script.
     */
    private void loadCommands(String configFile, String section) 
    {
        config = new RecordParser();
        CmdList = new String[CmdListNum];
        try 
        {
           
            // Reads keys "1" to "15" into CmdList[1..15]; slot 0 stays null. Any exception ends
            // the loop silently, leaving the remaining names null so those commands map to 0.
            for(count = 0; count < (CmdListNum-1); ++count)
            {
                CmdList[count + 1] = config.getValue(configFile, section, String.valueOf( count + 1));
            }
        } catch(Exception ex) 
        {
        }
    }

    /**
     * Read a file into the script byte buffer.
     */
    public void loadScript(String file) 
    {
        // Cleared first so a failed load leaves no earlier script behind. getResourceAsStream
        // returns null for a missing resource, the resulting exception is swallowed, and script
        // stays null.
        script = null;
        try 
        {
            InputStream dis = this.getClass().getResourceAsStream(file);
            ByteArrayOutputStream temp = new ByteArrayOutputStream();
            
            int read;
            // Copies one byte at a time until the stream reports end of data.
            while((read = dis.read()) != -1) 
            {
                temp.write(read);
            }
            script = temp.toByteArray();
            dis.close();
        } catch(Exception ex) 
        {
        }        
    }
    
    /**
     * Read a byte array into the script byte buffer.
     */
    public void loadScript(byte[] data) 
    {
        // Copies data into a new array, so later changes to the caller's array do not reach the
        // script; null data throws inside the try and leaves script null.
        script = null;
        try 
        {
            
            InputStream dis = new ByteArrayInputStream(data);
            ByteArrayOutputStream temp = new ByteArrayOutputStream();
            
            int read;
            while((read = dis.read()) != -1) 
            {
                temp.write(read);
            }
            script = temp.toByteArray();
            dis.close();
        } catch(Exception ex) 
        {
        }        
    }

    /**
     * Return a line from the script byte buffer.
     */
    private String readLine() 
    {
        // sequence mirrors script at the same offsets, but each call only copies the bytes from
        // previousIndex up to the next carriage return.
        byte[] sequence = new byte[script.length];
        String tmp = null;
        byte[] buffer = null;
        count = previousIndex;
        // Stops at the first byte 13, a carriage return; UTF-8 never uses that byte inside a
        // multi-byte character, so splitting on it does not cut a character.
        while(count < script.length) 
        {
            if(script[count] == 13) 
            {
                // The line length excludes the carriage return: with lineStartIndex 4 and the CR
                // at 9, the line is bytes 4 to 8, five bytes, read from sequence starting at
                // copIndex, which equals lineStartIndex.
                buffer = new byte[count - lineStartIndex];
                int i = 0;
                while(i < buffer.length) 
                {
                    buffer[i] = sequence[copIndex];
                    ++copIndex;
                    ++i;
                }
                try 
                {
                    tmp = new String(buffer, "UTF-8");
                } catch(Exception e) 
                {
                    // Falls back to the platform default charset only if the UTF-8 charset is
                    // reported unsupported.
                    tmp = new String(buffer);
                }
                buffer = null;
                // Both positions move past the CR, so the next call starts on the following line.
                copIndex = count + 1;
                lineStartIndex = count + 1;
                break;
            } else 
            {
                sequence[count] = script[count];
                ++count;
            }
        }
        return tmp;
    }

    /**
     * Execute a command from the script.
     */
    private void executeCommand(String idx) 
    {
        // A non-numeric string throws NumberFormatException, and numbers without a case, including
        // 0, do nothing.
        int index = Integer.parseInt(idx);
        switch(index) 
        {
            case 1:
                evalEqual();
                break;
                
            case 2:
                evalGreaterThan();
                break;
                
            case 3:
                evalLess();
                break;
                
            case 4:
                evalGreaterEqual();
                break;
                
            case 5:
                evalLessEqual();
                break;
                
            case 6:
                evalNotEqual();
                break;
                
            // Cases 7 and 8 only set targetID, the link, and 11, 12 and 14 only set condition, the
            // operand. The comparisons read both.
            case 7:
                targetID = "&&";
                break;
                
            case 8:
                targetID = "||";
                break;
                
            case 9:
                // Command 9 replaces commandBlock with its condition table, so after it returns
                // the line's original tokens are gone.
                evalCommands();
                break;
                
            case 10:
                log( (String)commandBlock.elementAt(1) );
                break;
                
            case 11:
                setOperandTag();
                break;
                
            case 12:
                resetOperand();
                break;
                
            case 13:
                loadMap(  (String) commandBlock.elementAt(1), (String) commandBlock.elementAt(2), (String) commandBlock.elementAt(3));
                break;
                
            case 14:
                setOperandTen();
                break;
        }
    }

    /**
     * Message logger.
     */
    public void log(String str) 
    {
        // Prints the argument of command 10 to standard output.
        System.out.println("" + str);
    }

    /**
     * Allows other objects to hijack/initialize the script
     * with another byte buffer.
     */
    public void setScript(byte[] buffer) 
    {
        // Takes a private copy of buffer, so the caller may reuse its array; the next runSection
        // reads the copy from offset 0.
        script = null;
        script = new byte[buffer.length];
        System.arraycopy(buffer, 0, script, 0, buffer.length);
    }

    private void setOperandTag() 
    {
        // Sets the operand to a fixed one-character string for the comparisons that follow.
        this.condition = "\u7537";
    }

    private void setOperandTen()
    {
        // "10" is an operand that both the numeric and the string comparisons can read.
        this.condition = "10";
    }
}
