/*
 * Builds the parts of an e-mail that sends a billing document to a contract: the recipient
 * addresses from a contract parameter, a subject and body text with macros filled in, and a PDF
 * rendered from the document's stored XML. Calls must go in order. setDocumentId loads the
 * document XML and its BillDoc record, and setContractId then resolves which contract the mail is
 * for. Only after both do getEmails, getSubject, addMessage and addAttach give full results. All
 * text goes through replaceMacros, which draws on the document, both contracts and contract
 * parameters, and close releases the managers opened along the way.
 */
package seltevo.billing.server.bill.bean;

import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractEmailParamValue;
import seltevo.billing.server.contract.bean.ContractManager;
import seltevo.billing.server.contract.bean.ContractParameterManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeUtility;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

/**
 * Класс для работы с e-mail.
 */
public class EmailMaster implements AutoCloseable {
    private static final Logger log = Logger.getLogger(EmailMaster.class);

    private int userId;
    private int moduleId;

    private String type;

    /**
     * When true, a document for a sub-contract is addressed to its parent contract, as resolved in
     * setContractId.
     */
    private boolean sendSubAsParent;

    private String subject;

    private Connection con;
    //глобальные настройки
    private Setup setup;
    //настройки модуля
    private Preferences moduleSetup;


    /**
     * Chosen by setDocumentId from the document type, so it stays null until that call and close
     * skips it then.
     */
    private AbstractManager billManager;
    private ContractManager cm;
    private ContractParameterManager parameterManager;

    private int id;
    /**
     * Stored XML of the document; addAttach copies its first bill element into the data sent for
     * rendering.
     */
    private byte[] data;
    private BillDoc billDocInfo;

    // ID договора документа
    private int cid;
    // ID договора для вывода в документе
    private int subCid;
    // Договор инициировавший отправку письма
    private Contract contract;
    //договор для вывода в документе
    private Contract subContract;

    public static final class MailData {
        public Multipart m;
        public String mail;
        public String subject;
    }

    /**
     * Конструктор.
     */
    public EmailMaster(Setup setup, Connection con, int moduleId, int userId) throws BGException {
        this.setup = setup;
        this.moduleSetup = setup.getModuleSetup(moduleId);
        this.con = con;
        this.moduleId = moduleId;

        this.sendSubAsParent = moduleSetup.getBoolean("mail.send.sub.as.parent", false);

        this.userId = userId;

        subject = moduleSetup.get("mail.subject", "Документ от BGBilling ${fileName}");

        cm = new ContractManager(con);
        parameterManager = new ContractParameterManager(con);
    }

    /**
     * Loads the document of the given type and id, and any type other than "bill" is read through
     * InvoiceManager. Must run before setContractId, because a cid of zero or less there falls
     * back to this document's contract.
     */
    public void setDocumentId(String type, int id) {
        this.type = type;
        if (type.equals("bill")) {
            billManager = new BillManager(con, moduleId);
        } else {
            billManager = new InvoiceManager(con, moduleId);
        }
        this.id = id;
        this.data = billManager.getXMLData(id);
        billDocInfo = billManager.getBillDocInfo(id);
    }

    /**
     * Resolves two contracts. subCid and subContract keep the requested contract, while cid and
     * contract move to its parent when sendSubAsParent is set and the contract is a sub-contract.
     * For example, a request for sub-contract 7 under parent 3 leaves subCid at 7 and sets cid to
     * 3, so mail goes to contract 3's address while ${contract.title.sub} names contract 7.
     */
    public void setContractId(int cid) {
        this.cid = cid;
        this.subCid = cid;
        if(cid <= 0) {
            this.cid = this.subCid = billDocInfo.getCid();
        }
        this.contract = subContract = cm.getContractById(this.cid);
        if(sendSubAsParent && contract.isSub()) {
            this.cid = contract.getSuperId();
            this.contract = cm.getContractById(this.cid);
            if(log.isDebugEnabled()){
                log.debug("document for cid "+billDocInfo.getCid()+" send as for cid "+this.cid);
            }
        }
    }
    
    public Vector<String> getEmails() throws BGException {
        return getEmailParamValue().getEmailVector();
    }

    public String getEmail() throws BGException {
        return getEmailParamValue().getEmail();
    }

    /**
     * Reads the e-mail parameter of cid, which may be the parent contract after setContractId.
     * Throws when mail.contract.param is not set (default -1) or when the contract has no address
     * in that parameter.
     */
    private ContractEmailParamValue getEmailParamValue() throws BGException {
        int pid = moduleSetup.getInt("mail.contract.param", -1);
        if (pid == -1) {
            throw new BGException("mail.contract.param not define!");
        }
        ContractEmailParamValue maildest = parameterManager.getEmailParam(cid, pid);
        if (maildest == null || Utils.isEmptyString(maildest.getEmail())) {
            throw new BGException("Email for contractId => " + cid + " is empty.");
        }
        return maildest;
    }

    /**
     * The subject may hold ${fileName}, which expands to the same name the attachment gets,
     * without the .pdf suffix.
     */
    public String getSubject() {
        return replaceMacros(subject, false);
    }


    /**
     * Builds a new document with a data root, adds the inline settings for the module and user,
     * and copies in the bill element. It then renders the result with the document's pattern into
     * PDF bytes and attaches them as one part; when no XML was loaded, the empty document is
     * rendered. Any failure is rethrown as BGException.
     */
    public void addAttach(Multipart m) throws BGException {
        Document doc = XMLUtils.newDocument();

        if (data != null) {
            Element rootNode = doc.createElement("data");
            doc.appendChild(rootNode);

            BillUtil.addInline(rootNode, moduleSetup, userId);

            Document billDoc = XMLUtils.parseDocument(new ByteArrayInputStream(data));
            // Only the first bill element is taken; importNode with deep set to true copies it and
            // all its children into the new document.
            Element bill = (Element) billDoc.getElementsByTagName("bill").item(0);
            rootNode.appendChild(doc.importNode(bill, true));
        }

        String patternName = BillUtil.getPatternName(setup, type, con, moduleId, id);

        Map<String, String> filter = new HashMap<String, String>();
        filter.put("mid", String.valueOf(moduleId));

        try {
            final ByteArrayOutputStream baos = new ByteArrayOutputStream(50000);
            BillUtil.convertDocument(setup, con, moduleId, doc, patternName, baos);

            MimeBodyPart attach = new MimeBodyPart();
            m.addBodyPart(attach);
            final String fileName = getFileName() + ".pdf";
            // Each getInputStream call returns a fresh stream over the rendered bytes, so the
            // content can be read more than once.
            DataSource ds = new DataSource() {



                @Override
                public String getContentType() {
                    return "application/pdf";
                }

                @Override
                public InputStream getInputStream() throws IOException {
                    return new ByteArrayInputStream(baos.toByteArray());
                }

                @Override
                public String getName() {
                    return fileName;
                }

                @Override
                public OutputStream getOutputStream() throws IOException {
                    return null;
                }
            };

            attach.setDataHandler(new DataHandler(ds));
            // Encoding the name as UTF-8 base64 keeps non-ASCII characters of the file name valid
            // in the MIME header.
            attach.setFileName(MimeUtility.encodeText(fileName, "utf-8", "B"));
        } catch (Exception e) {
            throw new BGException(e);
        }
    }

    /**
     * The default pattern ${type}_${N} gives, for type bill and number 15, the name bill_15, to
     * which addAttach appends .pdf.
     */
    private String getFileName() {
        String fileName = moduleSetup.get("mail.filename", "${type}_${N}");
        fileName = replaceMacros(fileName, true);
        return fileName;
    }

    public void addMessage(Multipart multipart) throws BGException {
        try{
            MimeBodyPart mimeBodyPart = new MimeBodyPart();
            // The mail.text setting may hold a backslash followed by n, and each such pair is
            // turned into a real line break after macro replacement.
            mimeBodyPart.setText(replaceMacros(moduleSetup.get("mail.text", ""), false).replace("\\n", "\n"), "utf-8");
            mimeBodyPart.setHeader("Content-Type", "text/" + moduleSetup.get("mail.text.type", "plain") + "; charset=utf-8;");
            // Index 0 places the text before any attachment already in the multipart.
            multipart.addBodyPart(mimeBodyPart, 0);
        } catch (MessagingException e) {
            throw new BGException(e);
        }
    }

    /**
     * With asFileName the text gets only the document and contract-id macros. Otherwise
     * ${fileName} is filled through getFileName, which calls back here with asFileName true and so
     * never recurses further. The contract, period and parameter macros follow in both modes, and
     * a missing contract or document gives empty strings.
     */
    private String replaceMacros(String text, boolean asFileName) {
        if (asFileName) {
            //при формировании имени для файла должны быть доступны только определенные макросы
            text = text.replaceAll("\\$\\{type\\}", Utils.maskNull(type));
            text = text.replaceAll("\\$\\{N\\}", String.valueOf(billDocInfo.getNumber()));
            text = text.replaceAll("\\$\\{formatN\\}", String.valueOf(billDocInfo.getFormatNumber()));
            text = text.replaceAll("\\$\\{contract.id\\}", String.valueOf(cid));
            text = text.replaceAll("\\$\\{contract.id.sub\\}", String.valueOf(subCid));
        } else if (type != null) {
            text = text.replaceAll("\\$\\{fileName\\}", getFileName());
        } else {
            text = text.replaceAll("\\$\\{fileName\\}", "");
        }

        if(contract != null) {
            // quoteReplacement keeps dollar signs or backslashes in a title from being read as
            // group references by replaceAll.
            text = text.replaceAll("\\$\\{contract.title\\}", Matcher.quoteReplacement(Utils.maskNull(contract.getTitle())));
            text = text.replaceAll("\\$\\{contract.comment\\}", Matcher.quoteReplacement(Utils.maskNull(contract.getComment())));
        } else {
            text = text.replaceAll("\\$\\{contract.title\\}", "");
            text = text.replaceAll("\\$\\{contract.comment\\}", "");
        }
        if(subContract != null) {
            text = text.replaceAll("\\$\\{contract.title.sub\\}", Matcher.quoteReplacement(Utils.maskNull(subContract.getTitle())));
            text = text.replaceAll("\\$\\{contract.comment.sub\\}", Matcher.quoteReplacement(Utils.maskNull(subContract.getComment())));
        } else {
            text = text.replaceAll("\\$\\{contract.title.sub\\}", "");
            text = text.replaceAll("\\$\\{contract.comment.sub\\}", "");
        }
        if(billDocInfo != null) {
            text = text.replaceAll("\\$\\{year\\}", String.valueOf(billDocInfo.getYy()));
            Calendar calendar = new GregorianCalendar();
            // Calendar months count from 0, so a stored month of 0 prints as "01". The day is set
            // to 1 first, so a day missing from that month does not roll it into the next.
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            calendar.set(Calendar.MONTH, billDocInfo.getMm());
            text = text.replaceAll("\\$\\{month\\}", TimeUtils.format(calendar, "MM"));
        } else {
            text = text.replaceAll("\\$\\{year\\}", "");
            text = text.replaceAll("\\$\\{month\\}", "");
        }

        // Plain ${param_N} macros take values from cid, and ${sub.param_N} macros take them from
        // subCid.
        text = replaceParamsMacros(text, false);
        text = replaceParamsMacros(text, true);

        return text;
    }

    /**
     * All parameter ids found in the text are fetched in one call, then each macro is replaced by
     * its value passed through Utils.maskNull.
     */
    private String replaceParamsMacros(String text, boolean sub) {
        Set<Integer> pids = getPids(text, sub);
        Map<Integer, String> values = parameterManager.getValuesForPids(pids, sub ? subCid : cid);

        String prefix = sub ? "\\$\\{sub.param_" : "\\$\\{param_";

        for (int pid : pids) {
            text = text.replaceAll(prefix + pid + "\\}", Utils.maskNull(values.get(pid)));
        }

        return text;
    }

    /**
     * Scans for each occurrence of the prefix and reads the id up to the next closing brace. For
     * "${param_12} x ${param_12}", the id 12 is added once, because the set drops duplicates and
     * keeps first-seen order. The ${param_ prefix does not match inside ${sub.param_, so the two
     * kinds are collected separately.
     */
    private Set<Integer> getPids(String val, boolean sub) {
        Set<Integer> result = new LinkedHashSet<Integer>();
        int last = 0;
        String prefix = sub ? "${sub.param_" : "${param_";

        while (true) {
            int found = val.indexOf(prefix, last);
            if (found == -1)
                break;

            last = found + prefix.length();
            found = val.indexOf("}", last);

            result.add(Utils.parseInt(val.substring(last, found)));
        }

        return result;
    }


    @Override
    public void close() throws Exception {
        if (cm != null) {
            cm.close();
        }
        if (parameterManager != null) {
            parameterManager.close();
        }
        if (billManager != null) {
            billManager.close();
        }
    }
}
