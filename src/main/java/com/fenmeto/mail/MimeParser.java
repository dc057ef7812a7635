package com.fenmeto.mail;

import com.fenmeto.io.StreamPipe;
import org.apache.commons.io.output.WriterOutputStream;
import com.fenmeto.text.converters.ByteToCharUTF7Converter;
import com.fenmeto.util.EmptyUtil;
import com.fenmeto.util.FileUtility;
import com.fenmeto.util.StringUtility;

import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.ContentType;
import javax.mail.internet.HeaderTokenizer;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.ParseException;

import org.apache.log4j.Logger;

/**
 * Perform common MIME Parsing tasks on mail message parts.
 */
public class MimeParser {
    /**
     * Log output goes to the SMTPMail category, so that category's log settings govern this class.
     */
    static Logger logger = Logger.getLogger(SMTPMail.class);

    /** Disposition values signifying that an attachment exists. */
    public static String[] ATTACHMENT_DISPOSITIONS = {"attachment", "inline"};

    /** Check if the given disposition indicates that the part is an attachment.
     */
    public static boolean isAttachment(final String disposition) {
        if (disposition != null) {
            // binarySearch only works while ATTACHMENT_DISPOSITIONS stays in sorted order. The
            // match is exact and case sensitive, so "Attachment" or a full header value such as
            // "attachment; filename=x" returns false.
            if (Arrays.binarySearch(ATTACHMENT_DISPOSITIONS, disposition) >
                        -1) {
                return true;
            }
            else {
                return false;
            }
        }
        else {
            return false;
        }
    }

    /** Check if the given disposition indicates that the part is an
     * inline attachment.
     */
    public static boolean isInlineAttachment(final String disposition) {
        if (disposition != null) {
            // Unlike isAttachment(String), this comparison ignores case.
            return disposition.equalsIgnoreCase("inline");
        }
        else {
            return false;
        }
    }

    /**
    * Parses a set of attachments from a list of parts.
    * @param parts The list of parts to parse.
    * @param factory The attachment factory used to create attachment objects.
    * @return The parsed list of attachments.
    */
    public static List<Attachment> parseAttachments(
            final Collection<Part> parts,
            final AttachmentFactory factory)
      throws MessagingException, IOException {
        List<Attachment> attachments = null;
        int partNumber = 0;
        for (Part part : parts) {
            if (isAttachment(part)) {
                if (attachments == null) {
                    attachments = new LinkedList<Attachment>();
                }
                attachments.add(MailUtility.makeAttachment(part, factory,
                            partNumber));
            }
            // partNumber counts every part in the collection, not only the attachments, so the
            // numbers are positions in the input. The result is null rather than empty when
            // nothing matches.
            partNumber++;
        }
        return attachments;
    }

    /**
    * Parses a set of stream attachments from a list of parts.
    * @param parts The list of parts to parse.
    * @param factory The attachment factory used to create attachment objects.
    * @return The parsed list of attachments.
    */
    public static List<Attachment> parseStreams(
            final Collection<Part> parts,
            final AttachmentFactory factory)
      throws MessagingException, IOException {
        List<Attachment> attachments = null;
        int partNumber = 0;
        for (Part part : parts) {
            if (isStreamPart(part)) {
                if (attachments == null) {
                    attachments = new LinkedList<Attachment>();
                }
                attachments.add(MailUtility.makeAttachment(part, factory,
                            partNumber));
            }
            // The numbering counts every part, as in parseAttachments.
            partNumber++;
        }
        return attachments;
    }

    /**
    * Parses the parts from a list of parts which are declared as inline
    * attachments.
    * @param parts The list of parts to parse.
    * @param factory The attachment factory used to create attachment objects.
    * @return The parsed list of attachments.
    */
    public static List<Attachment> parseInlineStreamParts(
            final Collection<Part> parts,
            final AttachmentFactory factory)
      throws MessagingException, IOException {
        List<Attachment> attachments = null;
        int partNumber = 0;
        for (Part part : parts) {
            // Only attachments whose disposition is inline are taken.
            if (isAttachment(part) && isInlineAttachment(getDispositionSafe(part))) {
                if (attachments == null) {
                    attachments = new LinkedList<Attachment>();
                }
                attachments.add(MailUtility.makeAttachment(part, factory,
                            partNumber));
            }
            // The numbering counts every part, as in parseAttachments.
            partNumber++;
        }
        return attachments;
    }

    /** Get the charset of a mail message part.
     *
     * @param part Mail message part from which to get the charset.
     * @return The part charset.
     */
    public static String getCharset(final Part part)
      throws MessagingException {
        String charset = null;
        String[] headers = part.getHeader("Content-Type");
        if ((headers != null) && (headers.length > 0)) {
            // A quoted or unquoted charset value matches: charset="utf-8" and charset=utf-8 both
            // give utf-8. Only the first Content-Type header is examined.
            String regex = "charset\\s*=\\s*[\"']?([^\"';\\s]*)";
            String header = headers[0];
            Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(header);
            if (matcher.find()) {
                charset = matcher.group(1);
            }
        }
        return charset;
    }

    /** Convenience method to return a collection of parts in a multipart.
     * @param part The part to parse.
     * @return The collected parts.
     */
    public static List<Part> getParts(final Part part)
      throws MessagingException, IOException {
        List<Part> collectedParts = new LinkedList<Part>();
        // Null type and disposition collect every leaf part.
        getParts(collectedParts, part, null, null);
        return collectedParts;
    }

    /** Convenience method to return a collection of parts in a multipart.
     * @param parts The collected parts.
     * @param part The part to parse.
     */
    public static void getParts(
            final List<Part> parts,
            final Part part)
      throws MessagingException, IOException {
        getParts(parts, part, null, null);
    }

    /** Retrieve a collection of parts matching the given type and
     * disposition. Null can be passed as a wildcard for type or disposition to
     * get all parts. If both type and disposition are null, all leaf child
     * parts are returned (Multiparts are not returned).
     *
     * @param collectedParts The collected parts.
     * @param part The part from which to collect the parts.
     * @param type The type to limit the retrieved parts to.
     * @param disposition The disposition to limit the retrieved parts to.
     */
    public static void getParts(
            final List<Part> collectedParts,
            final Part part,
            final String type,
            final String disposition)
      throws MessagingException, IOException {
        if (logger.isDebugEnabled()) {
            logger.debug("Getting parts (" + ((collectedParts == null) ? 0 :
                        collectedParts.size()) + " so far)");
        }
        Object content = getPartContent(part);
        String partDisposition = getDispositionSafe(part);
        // Multiparts themselves are never collected, only their leaves, in depth-first document
        // order.
        if (content instanceof Multipart) {
            Multipart mp = (Multipart)content;
            int partCount = 0;
            try {
                partCount = mp.getCount();
            }
            catch (Exception ioExc) {
                logger.error("Error getting part count: ", ioExc);
            }
            for (int index = 0; index < partCount; index++) {
                getParts(collectedParts, mp.getBodyPart(index), type,
                            disposition);
            }
            return;
        }
        if (type == null) {
            //no type filtering
            if (disposition == null) {
                //no filtering by type or disposition
                collectedParts.add(part);
            }
            else {
                //no type filtering, but disposition filtering
                if ((partDisposition != null) &&
                        partDisposition.startsWith(disposition)) {
                    collectedParts.add(part);
                }
            }
        }
        else {
            //filtering by type
            if (part.isMimeType(type)) {
                if (disposition == null) {
                    //no disposition filtering
                    collectedParts.add(part);
                }
                else {
                    //disposition filtering also
                    if ((partDisposition != null) &&
                                partDisposition.startsWith(disposition)) {
                        collectedParts.add(part);
                    }
                }
            }
        }
    }

    /** Retrieve a collection of parts matching the given type and any of the
     * given dispositions. Null can be passed as a wildcard for type.
     *
     * @param parts   the parts to parse for matched disposition parts
     * @param type   the content type to filter with
     * @param disposition a string array of possible disposition values
     * @return  a LinkedList of matched disposition parts
     */
    public static List getMultiplePartsFromList(
            final List parts,
            final String type,
            final String[] disposition)
      throws IOException, MessagingException {
        List returnValues = null;
        // The first result list is reused and appended to. A part matching several of the given
        // dispositions appears once per match. An empty array returns null.
        for (int i = 0; i < disposition.length; i++) {
            if (returnValues == null) {
                returnValues = getPartsFromList(parts, type, disposition[i]);
            }
            else {
                returnValues.addAll(getPartsFromList(parts, type,
                            disposition[i]));
            }
        }
        return returnValues;
    }

    /** Gets all sub-messages from a list of parts belonging to a parent
     * message, i.e. the parts whose content is a MimeMessage.
     *
     * @return a list of sub-messages
     */
    public static List<MimeMessage> getSubMessagePartsFromList(
            final List<Part> parts) throws IOException, MessagingException {
        List<MimeMessage> subMessages = null;
        if (parts != null) {
            Iterator iter = parts.iterator();
            Part part = null;
            Object content = null;
            while (iter.hasNext()) {
                part = (Part)iter.next();
                // A part whose content cannot be loaded yields null and is skipped. The result is
                // null when no sub-message is found.
                content = getPartContent(part);
                if (content instanceof MimeMessage) {
                    if (subMessages == null) {
                        subMessages = new LinkedList<MimeMessage>();
                    }
                    subMessages.add((MimeMessage)content);
                }
            }
        }
        return subMessages;
    }

    /** Gets all parts from a list of parts that are neither sub-messages nor
     * text/plain or text/html parts and have no disposition.
     *
     * @return a list of unknown disposition parts
     */
    public static List<Part> getUnknownPartsFromList(
            final List<Part> parts) throws IOException, MessagingException {
        List<Part> unclassifiedParts = null;
        if (parts != null) {
            Iterator iter = parts.iterator();
            Part part = null;
            while (iter.hasNext()) {
                part = (Part)iter.next();
                // If it is a submessage, don't treat it as an attachment
                if (getPartContent(part) instanceof MimeMessage) {
                    continue;
                }
                // Only parts without a disposition that are not text bodies
                if (getDispositionSafe(part) == null) {
                    if (!part.isMimeType("text/plain") &&
                                !part.isMimeType("text/html")) {
                        if (unclassifiedParts == null) {
                            unclassifiedParts = new LinkedList<Part>();
                        }
                        unclassifiedParts.add(part);
                    }
                }
            }
        }
        return unclassifiedParts;
    }

    /** Check if a mail message part meets the criteria which define it as an
     * attachment.
     *
     * @param part Mail message part to check.
     * @return true if the part is determined to be an attachment.
     */
    public static boolean isAttachment(
            final Part part)
      throws IOException, MessagingException {
        String partDisposition = getDispositionSafe(part);
        // if it is explicitly declared as attachment, then it is
        if ((partDisposition != null) &&
                partDisposition.toLowerCase().startsWith(
                    "attachment".toLowerCase())) {
            return true;
        }
        else if ((partDisposition != null) &&
                        partDisposition.startsWith("inline")) {
                    //might have filename
                    String partFileName = getFileNameSafe(part);
                    if (partFileName == null) {
                        //without a filename, only non-text parts with content
                        if ((part.getSize() > 0) &&
                            !part.isMimeType("text/plain") &&
                            !part.isMimeType("text/html")) {
                            return true;
                        }
                        else {
                            return false;
                        }
                    }
                    else {
                        return true;
                    }
        }
        else {
            // if a disposition was not specified explicitly
            if ((partDisposition == null) &&
                    (!part.isMimeType("text/plain") &&
                    !part.isMimeType("text/html"))) {
                // A part with no disposition that is not a text body counts only if its size is
                // known and positive.
                if (part.getSize() > 0) {
                    return true;
                }
            }
            else {
                // Reached for text bodies without a disposition, and for any disposition other
                // than attachment or inline. Such a part counts only when its content is a whole
                // MimeMessage.
                Object content = getPartContent(part);
                //a MimeMessage that is not a multipart
                //is treated as an (old-style) attachment
                if (!(content instanceof Multipart)) {
                    if (content instanceof MimeMessage) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** Check if a mail message part is a stream. */
    public static boolean isStreamPart(
            final Part part)
      throws IOException, MessagingException {
        Object content = getPartContent(part);
        String partDisposition = getDispositionSafe(part);
        // JavaMail hands back a stream as content when it has no object mapping for the type. Text
        // bodies and parts that declare "attachment" are left out.
        if (!part.isMimeType("text/plain") &&
                !part.isMimeType("text/html") &&
                ((partDisposition == null) ||
                !partDisposition.startsWith("attachment")) &&
                ((content instanceof InputStream) ||
                (content instanceof OutputStream))) {
            return true;
        }
        return false;
    }

    /** Get a collection of all attachments parts contained in a part. Attachments
     * will be determined dependent on whether their disposition inidicates
     * that they are attachments.
     *
     * @param parts List of parts from which to get attachments.
     * @param topPart Topmost multipart.
     * @return The attachments as a collection of parts.
     */
    public static List getAllAttachmentParts(
            final List<Part> parts,
            final Part topPart)
      throws IOException, MessagingException {
        List<Part> attachments = null;
        if (parts != null) {
            Iterator iter = parts.iterator();
            Part part = null;
            while (iter.hasNext()) {
                part = (Part)iter.next();
                // The top part is skipped by equals, so only the parts under it are collected.
                if (!part.equals(topPart) &&
	              isAttachment(part)) {
                  if (attachments == null) {
                      attachments = new LinkedList<Part>();
                  }
                  attachments.add(part);
                }
            }
        }
        return attachments;
    }

    /** Retrieve the first part matched in a list of parts.
     *
     * @param parts the parts to parse for matched disposition parts
     * @param disposition the disposition to filter with
     * @param type the content type to filter with
     * @return  the first matched part, or null if none matched
     */
    public static Part getFirstPartFromList(
            final List parts,
            final String type,
            final String disposition)
      throws MessagingException, IOException {
        List list = getPartsFromList(parts, type, disposition);
        if ((list != null) && (list.size() > 0)) {
            // getPartsFromList never returns null, but it requires a non-null parts list.
            return (Part)list.iterator().next();
        }
        return null;
    }

    /** Retrieve an list of parts matched in another list of parts.
     *
     * @param parts the parts to parse for matched disposition parts
     * @param disposition the disposition to filter with
     * @param type the content type to filter with
     * @return  a list of matched disposition parts
     */
    public static List<Part> getPartsFromList(
            final List parts,
            final String type,
            final String disposition)
      throws MessagingException, IOException {
        if (logger.isDebugEnabled()) {
            logger.debug("Getting parts from list of (" + ((parts == null) ? 0 :
                    parts.size()) + ")");
        }
        List<Part> collectedParts = new LinkedList<Part>();
        Part part = null;
        String partDisposition = null;
        // parts must be non-null. The returned list is never null, though it may be empty.
        for (int i = 0; i < parts.size(); i++) {
            part = (Part)parts.get(i);
            partDisposition = getDispositionSafe(part);
            if (type == null) {
                //no type filtering
                if (disposition == null) {
                    //no filtering by type or disposition
                    if ((partDisposition == null) ||
                                !partDisposition.startsWith("attachment")) {
                                collectedParts.add(part);
                            }
                }
                else {
                    //no type filtering, but disposition filtering
                    if ((partDisposition != null) &&
                            partDisposition.startsWith(disposition)) {
                        collectedParts.add(part);
                    }
                }
            }
            else {
                //filtering by type
                if (part.isMimeType(type)) {
                    if (disposition == null) {
                        //no disposition filtering
                        if ((partDisposition == null) ||
                                !partDisposition.startsWith("attachment")) {
                                collectedParts.add(part);
                            }
                    }
                    else {
                        //disposition filtering also
                        if ((partDisposition != null) &&
                                partDisposition.startsWith(disposition)) {
                            collectedParts.add(part);
                        }
                    }
                }
            }
        }
        return collectedParts;
    }


    /** Remove any attachments a message's parts.

     *  This method will remove all attachments with the given filetype
     * from the MimeMessage given in the argument.
     * @param mail the SMTPMail object from which to get the SMTP Mime
     * message to work off of
     * @param fileTypes the file extension types to remove
     * @see com.fenmeto.mail.SMTPMail
     */
    public static List<Part> removeAttachments(
            final SMTPMail mail,
            final String[] fileTypes)
      throws IOException, MessagingException {
        return removeAttachments(mail.getMessage(), fileTypes);
    }

    /** Remove any attachments a message's parts.

     *  This method will remove all attachments with the given filetypes
     * from the MimeMessage given in the argument.
     * @param message the original MIME Message object to modify
     * @param fileTypes the file extension types to remove
     */
    public static List<Part> removeAttachments(
            final MimeMessage message,
            final String[] fileTypes)
      throws IOException, MessagingException {
        PartPack partPack = new PartPack();
        partPack = removeAttachments(message, partPack, null, message,
                    fileTypes);
        Multipart multipart = partPack.getMultipart();
        // The message is only rewritten and saved when it held a multipart. The removed parts come
        // back as a list, or null when nothing was removed.
        if (multipart != null) {
            message.setContent(multipart);
            MailUtility.saveChanges(message, true);
        }
        return partPack.getParts();
    }

    /** Private method that recurses through the body parts, removing the
     * attachments with matching file types from the multipart in which they
     * reside.
     */
    private static PartPack removeAttachments(
            final MimeMessage message,
            PartPack partPack,
            Multipart parentMulti,
            final Part part,
            final String[] fileTypes)
      throws IOException, MessagingException {
        List<Part> attachments = partPack.getParts();
        if (fileTypes != null) {
            Object content = getPartContent(part);
            String partFileName = getFileNameSafe(part);
            if (partFileName == null) {
                // An empty name lets parts without a file name pass the null check below, and the
                // attachment test still applies.
                partFileName = "";
            }
            if (content instanceof Multipart) {
                //continue to recurse on multiparts
                Multipart multipart = (Multipart)content;
                // Only the outermost multipart is recorded in the PartPack. The public overload
                // sets that one back onto the message.
                if (parentMulti == null) {
                    partPack.setMultipart(multipart);
                }
                parentMulti = multipart;
                try {
                    for (int i = 0; i < multipart.getCount(); i++) {
                        int previousNumberAttachments = 0;
                        if (attachments != null) {
                            previousNumberAttachments = attachments.size();
                        }
                        partPack = removeAttachments(message, partPack,
                                    multipart, multipart.getBodyPart(i),
                                    fileTypes);
                        attachments = partPack.getParts();
                        if ((attachments != null) &&
                                (attachments.size() >
                                previousNumberAttachments)) {
                            //a part was removed, so revisit the same index
                            i--;
                        }
                    }
                }
                catch (ParseException pExc) {
                    // Only ParseException is absorbed here. Any other MessagingException from
                    // getCount or getBodyPart reaches the caller, as does a failed removal below.
                    logger.error("Error getting part count", pExc);
                }
            }
            //if it is an attachment and the fileTypes array defines what
            //should be removed
            if (parentMulti == null) {
                ;//do nothing, no multipart
            }
            else if ((partFileName != null) &&
                    isAttachment(getDispositionSafe(part))) {
                String attFileType = FileUtility.getFileExtension(
                        partFileName);
                if (attFileType != null) {
                    //see whether the attachment matches the file type
                    attFileType = attFileType.toLowerCase();
                    // Arrays.binarySearch needs fileTypes sorted in natural String order and in
                    // lower case, since the extension is lowered before the search. An unsorted
                    // array can miss a listed type. A null array removes nothing.
                    if (Arrays.binarySearch(fileTypes, attFileType) > -1) {
                        //remove it
                        boolean successfulRemoval = parentMulti.removeBodyPart(
                                (BodyPart)part);
                        // A part that cannot be removed from its own parent aborts the whole walk.
                        // Parts removed earlier in the walk stay removed.
                        if (!successfulRemoval) {
                            throw new MessagingException(
                                    "Error removing attachment part with " +
                                    "filename " + partFileName);
                        }
                        if (attachments == null) {
                            attachments = new LinkedList<Part>();
                        }
                        attachments.add(part);
                    }
                }
            }
        }
        partPack.setParts(attachments);
        return partPack;
    }

    /** Add an attachment to the MimeMessage object.
     */
    public static void insertAttachment(
            final MimeMessage message,
            final byte[] attachmentData,
            final String fileName,
            final String mimeType)
      throws IOException, MessagingException {
        Object content = getPartContent(message);
        // An attachment can only be added to a message that is already multipart. The same
        // multipart is set back and saved so the headers are regenerated.
        if (!(content instanceof MimeMultipart)) {
            throw new MessagingException("Cannot insert attachment into " +
                    "non multipart mime message");
        }
        MimeMultipart mpRoot = (MimeMultipart)content;
        ByteArrayDataSource byteArrayDS =
                new ByteArrayDataSource(attachmentData);
        byteArrayDS.setName(fileName);
        byteArrayDS.setContentType(mimeType);
        BodyPart attachment = new MimeBodyPart();
        attachment.setDisposition("attachment");
        attachment.setDataHandler(new DataHandler(byteArrayDS));
        attachment.setFileName(fileName);
        mpRoot.addBodyPart(attachment);
        message.setContent(mpRoot);
        MailUtility.saveChanges(message, true);
    }

    /** Insert an attachment into a message.
     *
     * @param message The message in which to insert the attachment.
     * @param attachment The attachment to insert.
     */
    public static void insertAttachment(
             final MimeMessage message,
             final File attachment)
       throws IOException, MessagingException {
        Object content = getPartContent(message);
        if (!(content instanceof MimeMultipart)) {
            throw new MessagingException("Cannot insert attachment into " +
                    "non multipart mime message");
        }
        MimeMultipart mpRoot = (MimeMultipart)content;
        // FileDataSource reads the file when the content is written, so the file must still exist
        // when the message is sent or saved.
        DataSource fileDataSource =
                new FileDataSource(attachment);
        BodyPart attachmentPart = new MimeBodyPart();
        attachmentPart.setDisposition("attachment");
        attachmentPart.setDataHandler(new DataHandler(fileDataSource));
        attachmentPart.setFileName(attachment.getName());
        mpRoot.addBodyPart(attachmentPart);
        message.setContent(mpRoot);
        message.saveChanges();
    }

    /** Get a string representation of the contents of a mail message.
     * @param maxRead Maximum number of bytes to be read of the part content.
     */
    public static String getPartContentAsString(
            final javax.mail.Part part, final long maxRead)
      throws IOException, MessagingException {
        Object content = getPartContent(part);
        // A String content is returned whole, and maxRead applies only to stream content. Null is
        // returned when the content cannot be loaded.
        if (content instanceof String) {
            return (String)content;
        }
        else if (content instanceof InputStream) {
            CharArrayWriter chars = new CharArrayWriter();
            OutputStream out = new WriterOutputStream(chars);
            StreamPipe.pipeMax((InputStream)content, out,
                        maxRead);
            return new String(chars.toCharArray());
        }
        else if (content != null) {
            return content.toString();
        }
        else {
            return null;
        }
    }

    /** Get the disposition of a mail message part. */
    public static String getDispositionSafe(final Part part) {
        String partDisposition = null;
        try {
            // This method never throws. If JavaMail cannot parse the header, the first token of
            // the raw Content-Disposition header is used instead.
            partDisposition = part.getDisposition();
        }
        catch (MessagingException mExc) {
            //catching an exception within an exception
            try {
                String[] headers = part.getHeader("Content-Disposition");
                if ((headers != null) && (headers.length > 0)) {
                    String header = headers[0];
                    HeaderTokenizer headerTokens = new HeaderTokenizer(header,
                                HeaderTokenizer.MIME);
                    HeaderTokenizer.Token token = headerTokens.next();
                    // Only a plain atom is taken as the disposition. A quoted string, or an empty
                    // header (end-of-input token), leaves the result null.
                    if (token.getType() == HeaderTokenizer.Token.ATOM) {
                        partDisposition = token.getValue();
                    }
                    else {
                        logger.warn("Error getting disposition", mExc);
                    }
                }
            }
            catch (MessagingException mExc2) {
            //else leave partDisposition to null
                logger.warn("Error getting disposition", mExc2);
            }
        }
        return partDisposition;
    }

    /** Get the Content-ID token of a mail message part. */
    public static String getContentIDSafe(final Part part) {
        String contentId = null;
        try {
            String[] val = part.getHeader("Content-ID");
            if (val != null && val.length > 0) {
                // The raw first header value is returned, with any angle brackets kept.
                contentId = val[0];
            }
        }
        catch (MessagingException mExc) {
            logger.error("Error getting ContentID", mExc);
        }
        return contentId;
    }

    /** Get the file name of a mail message part. */
    public static String getFileNameSafe(final Part part) {
        String partFileName = null;
        try {
            partFileName = part.getFileName();
        }
        catch (MessagingException mExc) {
            partFileName = getFileNameManual(part);
            if (logger.isDebugEnabled()) {
                logger.debug("Unable to retrieve filename part due to [" +
                   mExc.getMessage() + "]. Tried manually, and got [" +
                   partFileName + "].");
            }
        }
        int length = 0;
        if (partFileName != null) {
            String originalFileName = partFileName;
            length = partFileName.length();
            partFileName = FileUtility.stripCarriageReturns(partFileName);
            partFileName = FileUtility.cleanWin32(partFileName, "");
            // Only a change in length counts as cleaning. A name whose length did not change is
            // kept at any length.
            if (length != partFileName.length()) {
                // A cleaned name whose raw length was over 127 is replaced entirely. For example,
                // a 200-character name ending in ".pdf" becomes 50 random Basic Latin characters
                // plus ".pdf", 54 in all. An extension longer than 10 characters becomes 5 random
                // characters instead.
                if (length > 127) {
                    //if the file name is longer than 127 characters, get a
                    //new random name to make sure the file is saved
                    String fileExtension = FileUtility.getFileExtension(
                            partFileName);
                    partFileName = StringUtility.makeRandomBasicLatinString(50);
                    if (!EmptyUtil.isEmpty(fileExtension)) {
                        if (fileExtension.length() > 10) {
                            //if the extension is longer than 10 chars, use a
                            // randomly generated extension
                            fileExtension = StringUtility.
                                        makeRandomBasicLatinString(5);
                        }
                        partFileName = partFileName + "." + fileExtension;
                    }
                }
                if (logger.isDebugEnabled()) {
                    logger.debug("Part filename cleaned from [" +
                        originalFileName + "] to [" + partFileName + "]");
                }
            }
        }
        return partFileName;
    }
    /**
     * Loads the filename of a part out of the Content-Disposition header, or
     * null if not found.
     */
    public static String getFileNameManual(final Part part) {
        String filename = null;
        try {
            String[] dispositions = part.getHeader("Content-Disposition");
            if (EmptyUtil.isEmpty(dispositions)) {
                return filename;
            }
            String disposition = dispositions[0];
            String[] tokens = disposition.split("[\\s\\n]*;[\\s\\n]*");

            int i;
            String[] values = null;
            String token = null;
            for (i = 0; i < tokens.length; i++) {
                token = tokens[i].trim();

                if (token.contains("=") == false) {
                    continue;
                }

                // The limit of 2 keeps any further '=' in the value. For example, filename=a=b.txt
                // gives "a=b.txt". "filename=" gives an empty name.
                values = token.split("[\\s\\n]*=[\\s\\n]*", 2);

                if (!EmptyUtil.isEmpty(values) &&
                        values[0].equalsIgnoreCase("filename")) {
                    filename = values[1].trim();
                    // filenames might have quotes around them
                    if (filename.startsWith("\"")) {
                        filename = filename.substring(1, filename.length());
                        if (filename.endsWith("\"")) {
                            filename = filename.substring(0,
                                        filename.length() - 1);
                        }
                    }

                    return filename;
                }
            }
        }
        catch (MessagingException e) {
            logger.error("Error getting filename manually", e);
        }
        return filename;
    }

    /** Get the specified content from a mail message part.
     * @param part The part from which to get the content.
     * @return The part content.
     */
    public static Object getPartContent(final Part part)
      throws IOException, MessagingException {
        Object content = null;
        if (part != null) {
            InputStream in = null;
            try {
                String strContentType = part.getContentType();
                ContentType contentType = null;
                String specifiedCharset = null;
                //correct transfer encoding without encoding line details
                MailUtility.fixTransferEncoding(part);
                try {
                    contentType = new ContentType(strContentType);
                    specifiedCharset = contentType.getParameter("charset");
                }
                catch (javax.mail.internet.ParseException ignore) {
                    logger.warn("Unable to parse part content type due to [" +
                       ignore.getMessage() + "]");
                }
                if (specifiedCharset != null) {
                    specifiedCharset = specifiedCharset.toLowerCase();
                    // The UTF-7 bytes are decoded with the converter here, and all other charsets
                    // go through getContent. The char buffer is as long as the byte input.
                    if (specifiedCharset.indexOf("utf-7") > -1) {
                        in = part.getInputStream();
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        StreamPipe.pipe(in, out);
                        ByteToCharUTF7Converter conv =
                                    new ByteToCharUTF7Converter();
                        byte[] bytesIn = out.toByteArray();
                        char[] bytesOut = new char[bytesIn.length];
                        int chars = conv.convert(bytesIn, 0, bytesIn.length,
                                    bytesOut, 0, bytesOut.length);
                        content = new String(bytesOut, 0, chars);
                    }
                    else {
                      content = part.getContent();
                    }
                }
                else {
                    content = part.getContent();
                }
            }
            catch (Exception ioExc) {
                logger.error("Error loading part content", ioExc);
                if (in != null) {
                    //if there was an error reading the
                    //part in, complete the read here
                    if (logger.isDebugEnabled()) {
                        logger.debug("Completing inputstream read after part " +
                                    "read error.");
                    }
                    StreamPipe.readFully(in);
                }
            }
        }
        return content;
    }

    /** Print information about a given mail message to a delimited string.
     * The format of the delimited string is presented below in the order it
     * appears in the string.
     * <br><br>
     * Subject             <br>
     * From Address(es)     <br>
     * To Address(es)       <br>
     * Message Size         <br>
     * Sent Date            <br>
     * Received Date        <br>
     * <br><br>
     * Multiple addresses are separated by semicolons, or by commas if the
     * given delimiter is a semicolon.
     * @param message The message to get from which to get the data.
     * @param delimiter The delimiter used in constructing the message detail
     * string. Comma is used if no alternate delimiter is given.
     * @return The delimited string representing details about the message.
     */
    public static String printMessageDetailSummary(final SMTPMail message,
                final String delimiter)
        throws MessagingException {
      return printMessageDetailSummary(message.getMessage(), delimiter);
    }

    /**
     * Print information about a given mail message to a delimited string.
     * @param message The message from which to get the data.
     * @param delimiter The delimiter used in constructing the message detail
     * string. Comma is used if no alternate delimiter is given.
     */
    public static String printMessageDetailSummary(final MimeMessage message,
            String delimiter)
        throws MessagingException {
        // Addresses use ";" unless that is the field delimiter. For example, with ";" as the
        // delimiter the output looks like "Hi;a@x,b@y;c@z;...".
        String addressDelimiter = ";";
        if (delimiter == null) {
            delimiter = ",";
        }
        else if (delimiter.equals(addressDelimiter)) {
            addressDelimiter = ",";
        }
        StringBuffer buffer = new StringBuffer();
        // A missing subject or date is appended as the text "null". JavaMail reports an unknown
        // size as -1.
        buffer.append(message.getSubject());
        buffer.append(delimiter);
        if (message.getFrom() != null) {
            for (int j = 0; j < message.getFrom().length; j++) {
                if (j > 0) {
                    buffer.append(addressDelimiter);
                }
                buffer.append(message.getFrom()[j].toString());
            }
        }
        else {
            buffer.append("Unknown Sender");
        }
        buffer.append(delimiter);
        if (message.getAllRecipients() != null) {
            for (int j = 0; j < message.getAllRecipients().length; j++) {
                if (j > 0) {
                    buffer.append(addressDelimiter);
                }
                buffer.append(message.getAllRecipients()[j].toString());
            }
        }
        else {
            buffer.append("Unknown Recipients");
        }
        buffer.append(delimiter);
        buffer.append(message.getSize());
        buffer.append(delimiter);
        buffer.append(message.getSentDate());
        buffer.append(delimiter);
        buffer.append(message.getReceivedDate());
        return buffer.toString();
    }
}
