/*
 * An immutable record of the eleven text values for one chat entry, covering both the incoming and
 * outgoing message and time, a date, two ghost values, an id, a profile, a read value and
 * LegalSub. All are set once in the constructor and read back through getters.
 */
package com.vellavo.vellavo;

class CBoxPopulate {
    private final String IncomingMessage;
    private final String IncomingTime;
    private final String LegalSub;
    private final String OutGoingMessage;
    private final String OutGoingTime;
    private final String Profile;
    private final String ReadR;
    private final String mSID;
    private final String myGhost;
    private final String newDate;
    private final String oGhost;

    /**
     * The parameter order differs from the order the fields are declared in. Because all arguments
     * are Strings, passing two in the wrong order still compiles. Values, including null, are
     * stored as given.
     */
    CBoxPopulate(String IncomingMessage, String IncomingTime, String OutGoingMessage, String OutGoingTime, String newDate, String myGhost, String oGhost, String mSID, String Profile, String ReadR, String LegalSub) {
        this.IncomingMessage = IncomingMessage;
        this.IncomingTime = IncomingTime;
        this.OutGoingMessage = OutGoingMessage;
        this.OutGoingTime = OutGoingTime;
        this.newDate = newDate;
        this.myGhost = myGhost;
        this.oGhost = oGhost;
        this.mSID = mSID;
        this.Profile = Profile;
        this.ReadR = ReadR;
        this.LegalSub = LegalSub;
    }

    String getIncomingMessage() {
        return this.IncomingMessage;
    }

    String getIncomingTime() {
        return this.IncomingTime;
    }

    String getOutGoingMessage() {
        return this.OutGoingMessage;
    }

    String getOutGoingTime() {
        return this.OutGoingTime;
    }

    String getNewDate() {
        return this.newDate;
    }

    String getMyGhost() {
        return this.myGhost;
    }

    String getoGhost() {
        return this.oGhost;
    }

    String getmSID() {
        return this.mSID;
    }

    String getProfile() {
        return this.Profile;
    }

    String getReadR() {
        return this.ReadR;
    }

    String getLegalSub() {
        return this.LegalSub;
    }
}
