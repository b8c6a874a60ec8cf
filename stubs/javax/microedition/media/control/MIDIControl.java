package javax.microedition.media.control;

import javax.microedition.media.Control;

/** Stand-in for the MMAPI MIDIControl, which MicroEmulator lacks: the one member the game calls. */
public interface MIDIControl extends Control
{
    void shortMidiEvent(int type, int data1, int data2);
}
