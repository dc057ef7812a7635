package com.fenmeto.mime;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ReceivedHeaderParserDataImpl implements IReceivedHeaderParserData, Serializable {

    private static final long serialVersionUID = -4027920043589095179L;

    /**
     * Created lazily and kept per instance. SimpleDateFormat holds parse state, so it is not
     * shared between instances.
     */
    private SimpleDateFormat dateParser = null;

    protected String senderIPAddress;
    protected String senderHostName;
    protected String receiverHostName;
    protected Date dateReceived;

    /**
     * @return Returns the senderIPAddress.
     */
    @Override
    public String getSenderIPAddress() {
        return senderIPAddress;
    }

    /**
     * @return Returns the senderHostName.
     */
    @Override
    public String getSenderHostName() {
        return senderHostName;
    }

    /**
     * @return Returns the receiverHostName.
     */
    @Override
    public String getReceiverHostName() {
        return receiverHostName;
    }

    /**
     * @return Returns the dateReceived.
     */
    @Override
    public Date getDateReceived() {
        return dateReceived;
    }

    protected Date parseDate(String strDate) throws ParseException {

        if (dateParser == null) {
            // Uses the default locale, so day and month names must match it. Parsing stops after
            // the pattern, so trailing text such as a parenthesised zone comment is ignored.
            dateParser = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z");
        }

        return dateParser.parse(strDate);
    }

    /**
     * @param dateReceived The dateReceived to set.
     */
    public void setDateReceived(Date dateReceived) {
        this.dateReceived = dateReceived;
    }

    /**
     * @param receiverHostName The receiverHostName to set.
     */
    public void setReceiverHostName(String receiverHostName) {
        this.receiverHostName = receiverHostName;
    }

    /**
     * @param senderHostName The senderHostName to set.
     */
    public void setSenderHostName(String senderHostName) {
        this.senderHostName = senderHostName;
    }

    /**
     * @param senderIPAddress The senderIPAddress to set.
     */
    public void setSenderIPAddress(String senderIPAddress) {
        this.senderIPAddress = senderIPAddress;
    }
}
