/*
 * Contract for the byte-driven parser states: each state consumes bytes from a ByteBuffer and
 * returns the state that handles what follows. The constants are the ASCII codes of the characters
 * they name, shared by the tests in every state.
 */
package net.rim.firefly.http.state;

import java.nio.ByteBuffer;

public interface State
{
    static final int CR = 13;
    static final int LF = 10;
    static final int SP = 32;
    static final int CLN = 58;
    static final int SCLN = 59;

    static final int _a = 97;
    static final int _f = 102;
    static final int _A = 65;
    static final int _F = 70;
    static final int _0 = 48;
    static final int _9 = 57;
    static final int DEL = 127;

    public State nextState(ByteBuffer buffer);

    public boolean isErrorState();

    /**
     * Returns true if this particular State is an "Done State"
     * @return true this particular State is an "Done State"
     */
    public boolean isDoneState();
}
