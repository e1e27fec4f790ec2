/*
 * PositionValue is a mutable holder for one computed bill line: contract, name, rounded and
 * unrounded sums, VAT, quantity with its display precision, unit, flags and free-form parameters.
 * Callers fill it through setters, optionally attaching a Position specification whose parameter
 * map replaces the local one. The filled object is then either written as XML attributes (DOM
 * element or streaming writer, with the same attribute set) or converted into a DocumentPosition.
 * Nested extract positions are converted recursively.
 */
package seltevo.billing.server.bill.bean;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.modules.bill.common.bean.DocumentPosition;
import ru.seltevo.common.Utils;

public class PositionValue {

    private int positionId;
    private int contractId;
    private String name;

    /**
     * cost and nds start at zero, but sum, sumUnscaled, sumScaled and quantity start null until a
     * setter assigns them.
     */
    private BigDecimal cost = BigDecimal.ZERO;
    private BigDecimal sum;
    private BigDecimal nds = BigDecimal.ZERO;
    private BigDecimal sumUnscaled;
	private BigDecimal sumScaled;
    private BigDecimal quantity;
    /**
     * qtyNumsAfterComma is the scale and qtyNumsRoundingMode the legacy BigDecimal rounding-mode
     * constant used only when quantity is written out; the default 4 is ROUND_HALF_UP, so with 0
     * digits a quantity of 2.5 is written as "3".
     */
    private int qtyNumsAfterComma = 0;
    private int qtyNumsRoundingMode = 4;
    private String unit;
    private String unitCode;

    private List<PositionValue> extractPositions;

    private Position position; // спецификация позиции

    private boolean inSumm; // признак, что позиция в сумме
    private boolean awlz;  // признак добавления позиции при отрицательной сумме

    /**
     * Extra attributes written after the fixed ones in both toElement variants; setPosition swaps
     * in the map returned by the attached Position.
     */
    private Map<String, String> params = new HashMap<String, String>();

    public boolean isAddWhenLessZero() {
        return awlz;
    }

    public void setAddWhenLessZero(boolean val) {
        awlz = val;
    }

    public Position getPosition() {
        return position;
    }

    /**
     * Attaching a non-null Position replaces params with the position's map, dropping any entries
     * set earlier; passing null keeps the current params.
     */
    public void setPosition(Position position) {
        this.position = position;
        if (position != null) {
            this.params = position.getParams();
        }
    }

    public List<PositionValue> getExtractPositions() {
        return extractPositions;
    }

    public void setExtractPositions(List<PositionValue> extractPositions) {
        this.extractPositions = extractPositions;
    }

    public BigDecimal getQuantity() {
        return quantity;
    }

    public void setQuantity(BigDecimal val) {
        this.quantity = val;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getUnitCode() {
        return unitCode;
    }

    public void setUnitCode(String unitCode) {
        this.unitCode = unitCode;
    }

    public PositionValue() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public BigDecimal getCost() {
        return cost;
    }

    public void setCost(BigDecimal cost) {
        this.cost = cost;
    }

    public @Deprecated
    BigDecimal getSumma() {
        return sum;
    }

    public BigDecimal getSum() {
        return sum;
    }

    public @Deprecated
    void setSumma(BigDecimal sum) {
        setSum(sum);
    }

    /**
     * The sum is always stored rounded to 2 decimals half-up, for example 10.005 becomes 10.01 and
     * 10.004 becomes 10.00; a null argument fails here because setScale is called on it.
     */
    public void setSum(BigDecimal sum) {
        this.sum = sum.setScale(2, BigDecimal.ROUND_HALF_UP);
    }

    public BigDecimal getNds() {
        return nds;
    }

    public void setNds(BigDecimal nds) {
        this.nds = nds;
    }

    public int getPositionId() {
        return positionId;
    }

    public void setPositionId(int positionId) {
        this.positionId = positionId;
    }

    public @Deprecated
    int getCid() {
        return getContractId();
    }

    public int getContractId() {
        return contractId;
    }

    public @Deprecated
    void setCid(int cid) {
        setContractId(cid);
    }

    public void setContractId(int contractId) {
        this.contractId = contractId;
    }

    /**
     * Writes every field as a DOM attribute, with booleans as "1"/"0"; name, unit and unitCode are
     * passed through as they are, unlike the streaming variant below.
     */
    public void toElement(Element el) {
        el.setAttribute("position_id", String.valueOf(positionId));
        el.setAttribute("name", name);
        el.setAttribute("summ", Utils.formatBigDecimalSumm(sum));
        el.setAttribute("nds", String.valueOf(nds));
        // Without an explicit unscaled sum, the rounded sum is written in its place with 5
        // decimals, so the attribute is always present.
        if (sumUnscaled != null) {
			el.setAttribute("sumUnscaled", Utils.formatBigDecimal(sumUnscaled, 5));
		} else {
			el.setAttribute("sumUnscaled", Utils.formatBigDecimal(sum, 5));
		}
        el.setAttribute("unit", unit);
        el.setAttribute("unitCode", unitCode);
        // The quantity is rescaled for output only, for example 2.345 with 2 digits and mode 4
        // gives "2.35"; the stored value is not changed.
        el.setAttribute("quantity", Utils.maskNull(quantity).setScale(qtyNumsAfterComma, qtyNumsRoundingMode).toString());
        el.setAttribute("qtynums", String.valueOf(qtyNumsAfterComma));
        el.setAttribute("qtynumsRnd", String.valueOf(qtyNumsRoundingMode));
        el.setAttribute("insum", inSumm ? "1" : "0");
        el.setAttribute("awlz", awlz ? "1" : "0");

        // Parameters are written last, so on a DOM element a parameter whose key equals a fixed
        // attribute name such as "name" replaces that attribute's value.
        for (String name : params.keySet()) {
            el.setAttribute(name, params.get(name));
        }
    }

    /**
     * Same attribute set and order as the DOM variant, for a streaming writer positioned inside an
     * open start element.
     */
    public void toElement(XMLStreamWriter el) throws XMLStreamException {

        el.writeAttribute("position_id", String.valueOf(positionId));

        // Null name, unit and unitCode are written as empty strings here.
        el.writeAttribute("name", name != null ? name : "");
        el.writeAttribute("summ", Utils.formatBigDecimalSumm(sum));
        el.writeAttribute("nds", String.valueOf(nds));
        if (sumUnscaled != null) {
			el.writeAttribute("sumUnscaled", Utils.formatBigDecimal(sumUnscaled, 5));
		} else {
			el.writeAttribute("sumUnscaled", Utils.formatBigDecimal(sum, 5));
		}
        el.writeAttribute("unit", unit != null ? unit : "");
        el.writeAttribute("unitCode", unitCode != null ? unitCode : "");
        el.writeAttribute("quantity", Utils.maskNull(quantity).setScale(qtyNumsAfterComma, qtyNumsRoundingMode).toString());
        el.writeAttribute("qtynums", String.valueOf(qtyNumsAfterComma));
        el.writeAttribute("qtynumsRnd", String.valueOf(qtyNumsRoundingMode));
        el.writeAttribute("insum", inSumm ? "1" : "0");
        el.writeAttribute("awlz", awlz ? "1" : "0");

        for (String name : params.keySet()) {
            el.writeAttribute(name, params.get(name));
        }
    }

	public boolean isInSumm() {
		return inSumm;
	}

	public void setInSumm(boolean inSumm) {
		this.inSumm = inSumm;
	}

	/**
	 * Количество знаков после запятой в строке.
	 */
	public int getQtyNumsAfterComma() {
		return qtyNumsAfterComma;
	}

	public void setQtyNumsAfterComma(int qtyNumsAfterComma) {
		this.qtyNumsAfterComma = qtyNumsAfterComma;
	}

	public int getQtyNumsRoundingMode() {
		return qtyNumsRoundingMode;
	}

	public void setQtyNumsRoundingMode(int qtyNumsRoundingMode) {
		this.qtyNumsRoundingMode = qtyNumsRoundingMode;
	}

	public Map<String, String> getParams() {
		return params;
	}

	public void setParams(Map<String, String> params) {
		this.params = params;
	}

	public BigDecimal getSumUnscaled() {
		return sumUnscaled;
	}

	public void setSumUnscaled(BigDecimal sumUnscaled) {
		this.sumUnscaled = sumUnscaled;
	}

	public BigDecimal getSumScaled() {
		return sumScaled;
	}

	public void setSumScaled(BigDecimal sumRounded) {
		this.sumScaled = sumRounded;
	}

	/**
	 * Builds a DocumentPosition field by field; cost and nds are not carried over, and the params
	 * map is handed over as the same reference.
	 */
	public DocumentPosition toDocumentPosition() {
		DocumentPosition result = new DocumentPosition();

		result.setAmount(sum);
        result.setAmountScaled(sumScaled);
        result.setAmountUnscaled(sumUnscaled);
        result.setAwlz(awlz);
        result.setContractId(contractId);
        result.setCount(quantity);
        result.setCountNumsAfterComma(qtyNumsAfterComma);
        result.setCountNumsRoundingMode(qtyNumsRoundingMode);
        result.setExtractPositions(extractPositions == null? null : extractPositions.stream().map( a -> a.toDocumentPosition()).collect(Collectors.toList()));
        result.setInTotal(inSumm);
        result.setName(name);
        result.setParams(params);
        result.setPositionId(positionId);
        // The specification is converted only when a Position is attached, otherwise the spec is
        // null.
        result.setPositionSpec(position == null? null : position.toDocumentPositionSpec());
        result.setUnit(unit);
        result.setUnitCode(unitCode);
		return result;
	}
}
