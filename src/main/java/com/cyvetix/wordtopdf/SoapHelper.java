/*
 * Talks to the conversion server over SOAP. uploadFile reads a job's document through the content
 * resolver, Base64-encodes it and posts it. checkMobileStatutes asks about many jobs at once and
 * copies each returned status and url onto the matching FileItem. Both go through call, which
 * builds the envelope from name and value pairs, posts it to the url in the conversion_server_url
 * resource, and flattens the reply into an ordered list of {element name, text} pairs. Network and
 * XML failures end in false or 0 rather than an exception, and getOutputExtenstion maps a
 * conversion type to an extension without any network use.
 */
package com.cyvetix.wordtopdf;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Client of the conversion server's SOAP service, whose address is the conversion_server_url
 * setting.
 */
public class SoapHelper {

    /**
     * Only Envelope and Body use this namespace; the method element and its fields are written
     * with no namespace.
     */
    private static final String SOAP_NAMESPACE = "http://schemas.xmlsoap.org/soap/envelope/";

    private final Context mContext;

    public SoapHelper(Context context) {
        mContext = context;
    }

    /**
     * Sends the document behind the job's URI with its job ID, name and conversion type.
     * @return true when the server took it
     */
    public boolean uploadFile(FileItem fileItem, String deviceToken) {
        try {
            // The whole document is read into memory first, because it has to go into one Base64
            // string inside the XML body.
            InputStream in = mContext.getContentResolver().openInputStream(Uri.parse(fileItem.getFileUri()));
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            // The stream is closed in finally, so it is released even when copying fails; that
            // failure still reaches the catch below and yields false.
            try {
                Utils.copy(in, data);
            } finally {
                in.close();
            }
            ArrayList<String[]> response = call("UploadFile",
                    "JobID", fileItem.getJobID(),
                    "FileName", fileItem.getFilename(),
                    "ConversionType", fileItem.getConversionType(),
                    "DeviceToken", deviceToken,
                    "Data", Base64.encodeToString(data.toByteArray(), Base64.NO_WRAP));
            // The first element named Result decides the outcome, and its text must be exactly
            // "true"; a reply with no Result falls through to false.
            for (String[] element : response) {
                if (element[0].equals("Result")) {
                    return element[1].equals("true");
                }
            }
        } catch (IOException | XmlPullParserException e) {
            // the upload failed
        }
        return false;
    }

    /**
     * Asks the server about every job and sets the conversion status and url of each one found.
     * @return how many of the jobs the server found
     */
    public int checkMobileStatutes(ArrayList<FileItem> fileItems) {
        // The JobID field repeats once per job, so jobs a and b give {JobID, a, JobID, b}, and
        // call writes each pair as its own element.
        String[] fields = new String[fileItems.size() * 2];
        for (int i = 0; i < fileItems.size(); i++) {
            fields[2 * i] = "JobID";
            fields[2 * i + 1] = fileItems.get(i).getJobID();
        }
        int found = 0;
        try {
            // fileItem is the job named by the latest JobID element, and the Status and Url
            // elements after it apply to that job until the next JobID; a JobID not in the list
            // sets it to null, so the fields that follow are skipped.
            FileItem fileItem = null;
            for (String[] element : call("CheckMobileStatuses", fields)) {
                if (element[0].equals("JobID")) {
                    fileItem = Utils.findFileItemByJobIdInArray(element[1], fileItems);
                    if (fileItem != null) {
                        found++;
                    }
                } else if (fileItem != null && element[0].equals("Status")) {
                    fileItem.setConversionStatus(element[1]);
                } else if (fileItem != null && element[0].equals("Url")) {
                    fileItem.setUrl(element[1]);
                }
            }
        } catch (IOException | XmlPullParserException e) {
            // Failures come from call, which throws before any element is handed back, so no item
            // has been changed when 0 is returned.
            return 0;
        }
        return found;
    }

    /**
     * The output extension, with its dot, of the job's conversion type: what follows the "2" of
     * types such as PDF2DOC, and ".pdf" for 2PDF.
     */
    public static String getOutputExtenstion(FileItem fileItem) {
        String conversionType = fileItem.getConversionType();
        // Takes the text after the last '2': PDF2DOC gives DOC and 2PDF gives PDF, which falls to
        // the default; a type with no '2' is matched whole, since lastIndexOf gives -1 and
        // substring(0) keeps everything.
        switch (conversionType.substring(conversionType.lastIndexOf('2') + 1)) {
            case "DOC":
                return ".doc";
            case "XLS":
                return ".xls";
            case "PPTX":
                return ".pptx";
            case "PPT":
                return ".ppt";
            case "JPEG":
                return ".jpg";
            case "DWG":
                return ".dwg";
            case "TXT":
                return ".txt";
            // Anything not listed, PDF included, ends in .pdf.
            default:
                return ".pdf";
        }
    }

    /**
     * Posts one SOAP call with the given name and value pairs as its fields.
     * @return the answer's elements that hold text, in order, as {name, text}
     */
    private ArrayList<String[]> call(String method, String... fields)
            throws IOException, XmlPullParserException {
        // Each call opens a new connection and reads the server url from the string resource.
        HttpURLConnection connection = (HttpURLConnection) new URL(
                mContext.getString(R.string.conversion_server_url)).openConnection();
        try {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            // The SOAPAction header carries the method name in double quotes, the form SOAP 1.1
            // uses.
            connection.setRequestProperty("SOAPAction", "\"" + method + "\"");
            OutputStream out = connection.getOutputStream();
            XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(out, "UTF-8");
            serializer.startDocument("UTF-8", null);
            serializer.setPrefix("soap", SOAP_NAMESPACE);
            serializer.startTag(SOAP_NAMESPACE, "Envelope");
            serializer.startTag(SOAP_NAMESPACE, "Body");
            serializer.startTag(null, method);
            // fields is read as name and value pairs, so it must have an even length; a null value
            // writes an empty element.
            for (int i = 0; i < fields.length; i += 2) {
                serializer.startTag(null, fields[i]);
                if (fields[i + 1] != null) {
                    serializer.text(fields[i + 1]);
                }
                serializer.endTag(null, fields[i]);
            }
            serializer.endTag(null, method);
            serializer.endTag(SOAP_NAMESPACE, "Body");
            serializer.endTag(SOAP_NAMESPACE, "Envelope");
            serializer.endDocument();
            // Closing the output stream finishes the request body, and only then is the response
            // code read.
            out.close();

            // Any status other than 200 becomes an IOException, which both callers treat as a
            // failure.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(connection.getInputStream(), "UTF-8");
            ArrayList<String[]> elements = new ArrayList<>();
            // name holds the element opened last and is cleared on any end tag, so
            // <Status>Done</Status> gives {Status, Done}, while text after a closing tag is
            // dropped.
            String name = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    name = parser.getName();
                } else if (event == XmlPullParser.TEXT && name != null) {
                    elements.add(new String[]{name, parser.getText()});
                } else if (event == XmlPullParser.END_TAG) {
                    name = null;
                }
            }
            return elements;
        } finally {
            // Runs on every path, including the HTTP error, so the connection is always
            // disconnected.
            connection.disconnect();
        }
    }
}
