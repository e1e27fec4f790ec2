/*
 * Keeps one bill module instance's per-contract tables in step with kernel contract events, and
 * writes those tables out when a contract is serialized. moduleAction first lets the base class
 * handle the event. On deletion it removes the contract's rows from four tables whose names end in
 * the module id. On creation it adds the document types listed in the contract pattern's XML data.
 * On wrap it copies the contract's document-type rows to the target contract. Each branch writes
 * only when the event's isCheck() returns false. serializeContract writes the same four tables to
 * the XML stream, leaving out two of them when only current data is requested.
 */
package seltevo.billing.server.bill;

import seltevo.billing.server.ModuleBase;
import seltevo.billing.server.bill.bean.ContractDocType;
import seltevo.billing.server.bill.bean.ContractDocTypeManager;
import seltevo.billing.server.util.db.ColumnValue;
import seltevo.billing.server.util.db.TableCopier;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.event.Event;
import ru.seltevo.bgbilling.kernel.event.events.system.ContractCreateEvent;
import ru.seltevo.bgbilling.kernel.event.events.system.ContractDeleteEvent;
import ru.seltevo.bgbilling.kernel.event.events.system.ContractWrapEvent;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

public class Module extends ModuleBase
{

    /**
     * The single package name handed to the server; getServerPackages returns this same array
     * instance on every call.
     */
    private static final String[] PACKAGES = new String[] { "seltevo.billing.server.bill" };

    @Override
    public String[] getServerPackages()
    {
        return PACKAGES;
    }

    @Override
    public void moduleAction(ServerContext ctx, int mid, Event event) throws Exception
    {
        // The base class handles the event before any module table is touched, so its work is not
        // skipped by the branches below.
        super.moduleAction(ctx, mid, event);

        if (event instanceof ContractDeleteEvent) {
            ContractDeleteEvent cdEvent = (ContractDeleteEvent) event;

            final Connection con = ctx.getConnection();
            if (!cdEvent.isCheck()) {
                String cidStr = String.valueOf(event.getContractId());

                // Table names are built from the module id, so mid 7 targets bill_data_7,
                // bill_invoice_data_7 and so on; only rows whose cid column equals the deleted
                // contract's id are removed.
                ServerUtils.deleteRowsFromTable(con, "bill_data_" + mid, "cid", cidStr, "id");
                ServerUtils.deleteRowsFromTable(con, "bill_invoice_data_" + mid, "cid", cidStr, "id");
                ServerUtils.deleteRowsFromTable(con, "bill_attribute_" + mid, "cid", cidStr, "id");
                ServerUtils.deleteRowsFromTable(con, "bill_contract_doc_type_" + mid, "cid", cidStr, "id");
            }
        }
        else if (event instanceof ContractCreateEvent) {
            ContractCreateEvent ccEvent = (ContractCreateEvent) event;

            final Connection con = ctx.getConnection();
            if (!ccEvent.isCheck()) {
                Document dataDoc = ccEvent.getPattern().getData();
                if (dataDoc != null) {
                    // Selects the addDocuments element only under the bill entry whose mid matches
                    // this instance and only when its enable attribute is 1; for mid 3 the path
                    // reads data/modules/bill[@mid=3]/addDocuments[@enable=1]. If it is absent, no
                    // document types are added.
                    Element addDocuments = XMLUtils.selectElement(dataDoc, "data/modules/bill[@mid=" + mid + "]/addDocuments[@enable=1]");
                    if (addDocuments != null) {
                        ContractDocTypeManager cdtm = new ContractDocTypeManager(con, mid);

                        NodeList nodes = addDocuments.getChildNodes();
                        // Child nodes include text between elements, whose node name is #text, so
                        // the name check lets only addDocumentType elements reach the cast.
                        for (int i = 0; i < nodes.getLength(); i++) {
                            Node n = nodes.item(i);
                            if ("addDocumentType".equals(n.getNodeName())) {
                                Element addDocumentType = (Element) n;
                                // Every integer parsed from the docTypes attribute becomes its own
                                // ContractDocType row bound to the newly created contract.
                                for (Integer docType : Utils.toIntegerList(addDocumentType.getAttribute("docTypes"))) {
                                    ContractDocType contractDocType = new ContractDocType();
                                    contractDocType.setDocTypeId(docType);
                                    contractDocType.setContractId(ccEvent.getContractId());
                                    cdtm.addContractType(contractDocType);
                                }
                            }
                        }
                    }
                }
            }
        }
        else if (event instanceof ContractWrapEvent) {
            ContractWrapEvent cwEvent = (ContractWrapEvent) event;

            final Connection con = ctx.getConnection();
            if (!cwEvent.isCheck()) {
                final TableCopier copier = new TableCopier(con);

                // Only the cid column is overridden, with the target contract id; the copier takes
                // the other columns from the source row.
                Map<String, ColumnValue> valuesMap = new HashMap<String, ColumnValue>(1);
                valuesMap.put("cid", new ColumnValue(true, cwEvent.getToContractId()));
                // Every bill_contract_doc_type row of the source contract is copied; for example,
                // wrapping contract 10 into 25 selects rows by cid=10 and writes them with cid 25.
                // No other module table is copied here.
                copier.copyRecord("bill_contract_doc_type_" + mid, "cid=" + cwEvent.getContractId(), valuesMap);
            }
        }
    }

	@Override
	public void serializeContract(Connection con, int cid, int mid, XMLStreamWriter tables, boolean onlyCurrent)
			throws SQLException, XMLStreamException {
		// The contract id as text, used as the filter value for each table below.
		final String cidStr = String.valueOf(cid);

		// With onlyCurrent set, bill_data and bill_invoice_data are skipped and only attributes
		// and document types are written.
		if (!onlyCurrent) {
			ServerUtils.addItemsFromRS(con, tables, "bill_data_" + mid, "cid", cidStr, "id", false, null, null);
			ServerUtils.addItemsFromRS(con, tables, "bill_invoice_data_" + mid, "cid", cidStr, "id", false, null, null);
		}

		ServerUtils.addItemsFromRS(con, tables, "bill_attribute_" + mid, "cid", cidStr, null, false, null, null);
		ServerUtils.addItemsFromRS(con, tables, "bill_contract_doc_type_" + mid, "cid", cidStr, null, false, null, null);
	}
}
