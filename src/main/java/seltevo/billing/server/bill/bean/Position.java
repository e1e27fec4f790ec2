/*
 * Holds the settings of one document position (name, title, unit, amount and quantity kept as
 * strings, plus flags and extra params), as PositionManager reads them from module configuration.
 * It can turn itself into a DocumentPositionSpec or write some of its fields as attributes of a
 * DOM element.
 */
package seltevo.billing.server.bill.bean;

import java.util.Map;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.modules.bill.common.bean.DocumentPositionSpec;
import ru.seltevo.common.model.ListItem;

public class Position implements ListItem
{
	private int id;
	private String name;
	private String title;
	private String summ;
	private String unit;
	private String unitCode;
	private String extractor;
	private String dynclass;
	private String quantity;
	private String qtyNumsAfterComma;
	private String qtyNumsRoundingMode;
	/**
	 * Defaults match PositionManager: counted in the total unless turned off, not added when below
	 * zero unless turned on.
	 */
	private boolean inSum = true;
	private boolean addWhenLessZero = false;
	/**
	 * Stays null until set; PositionManager always sets a map, empty when no params are
	 * configured, with keys such as "param_7".
	 */
	private Map<String, String> params = null;

	public String getSumm()
	{
		return summ;
	}

	public void setSumm(String summ)
	{
		this.summ = summ;
	}
	public int getId()
	{
		return id;
	}

	public void setId(int id)
	{
		this.id = id;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public boolean isInSum()
	{
		return inSum;
	}

	public void setInSum(boolean inSum)
	{
		this.inSum = inSum;
	}

	public boolean isAddWhenLessZero()
	{
		return addWhenLessZero;
	}

	public void setAddWhenLessZero(boolean addWhenLessZero)
	{
		this.addWhenLessZero = addWhenLessZero;
	}

	public String getUnit()
	{
		return unit;
	}

	public void setUnit(String unit)
	{
		this.unit = unit;
	}

    public String getUnitCode()
    {
        return unitCode;
    }

    public void setUnitCode(String unitCode)
    {
        this.unitCode = unitCode;
    }

	public String getExtractor()
	{
		return extractor;
	}

	public void setExtractor(String extractor)
	{
		this.extractor = extractor;
	}

	public String getQuantity()
	{
		return quantity;
	}

	public void setQuantity(String quantity)
	{
		this.quantity = quantity;
	}

	public String getQtyNumsAfterComma()
	{
		return qtyNumsAfterComma;
	}

	public void setQtyNumsAfterComma(String qtyNumsAfterComma)
	{
		this.qtyNumsAfterComma = qtyNumsAfterComma;
	}

    public String getQtyNumsRoundingMode()
    {
        return qtyNumsRoundingMode;
    }

    public void setQtyNumsRoundingMode(String qtyNumsRoundingMode)
    {
        this.qtyNumsRoundingMode = qtyNumsRoundingMode;
    }

    public Map<String, String> getParams()
	{
		return params;
	}

	public void setParams(Map<String, String> params)
	{
		this.params = params;
	}

	/**
	 * Field names change here: inSum becomes inTotal, quantity becomes count, summ becomes amount,
	 * and the qtyNums fields become the count settings; dynclass is not copied.
	 */
	public DocumentPositionSpec toDocumentPositionSpec()
	{
		DocumentPositionSpec result = new DocumentPositionSpec();
		result.setAddWhenLessZero(addWhenLessZero);
		result.setExtractor(extractor);
		result.setId(id);
		result.setInTotal(inSum);
		result.setName(name);
		result.setParams(params);
		result.setCountNumsAfterComma(qtyNumsAfterComma);
		result.setCountNumsRoundingMode(qtyNumsRoundingMode);
		result.setCount(quantity);
		result.setAmount(summ);
		result.setTitle(title);
		result.setUnit(unit);
		result.setUnitCode(unitCode);
		return result;
	}

	public String getDynclass()
	{
		return dynclass;
	}

	public void setDynclass(String dynclass)
	{
		this.dynclass = dynclass;
	}

	/**
	 * Writes only id, name, title, unit, unitCode, extractor, qtyNumsAfterComma, quantity and
	 * summ; the flags, rounding mode, dynclass and params are left out.
	 */
	public void toXmlElement(Element pos)
	{
		pos.setAttribute("id", String.valueOf(id));
		pos.setAttribute("name", name);
		pos.setAttribute("title", title);
		pos.setAttribute("unit", unit);
		pos.setAttribute("unitCode", unitCode);
		pos.setAttribute("extractor", extractor);
        pos.setAttribute("qtyNumsAfterComma", qtyNumsAfterComma);
		pos.setAttribute("quantity", quantity);
		pos.setAttribute("summ", summ);
	}
}
