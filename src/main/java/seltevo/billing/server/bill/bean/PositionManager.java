/*
 * Builds Position objects from module settings under "invoice.pos." or "bill.pos.", where each
 * position is a group of keys such as "3.name", "3.title" and "3.summ". Positions are returned as
 * a list sorted by title or as a map keyed by id.
 */
package seltevo.billing.server.bill.bean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Utils;

public class PositionManager
{
	private ParameterMap moduleSetup;
    private String prefix;

	public PositionManager(ParameterMap moduleSetup, boolean invoice)
	{
		this.moduleSetup = moduleSetup;
        // The invoice flag selects which settings prefix all keys are read under.
        this.prefix = invoice ? "invoice.pos." : "bill.pos.";
	}

	public List<Position> getPositonList()
	{
		List<Position> result = new ArrayList<Position>();

			ParameterMap pairs = moduleSetup.sub(prefix);
			// Only "<id>.name" keys start a position; "3.name" splits into two parts and is used,
			// while a key like "3.x.name" splits into three and is skipped, as are ids that are
			// negative or not numbers.
			for (Map.Entry<String, String> entry : pairs.entrySet())
			{
				String key = entry.getKey();
				String value = entry.getValue();

				if (key.endsWith(".name"))
				{
					String[] id_name = key.split("\\.");
					if (id_name.length != 2)
						continue;

					int id = Utils.parseInt(id_name[0], -1);
					if (id < 0)
						continue;

					String name = value;
					String title = pairs.get(id + ".title");
					String inSum = pairs.get(id + ".insum");
					String awlz = pairs.get(id + ".awlz");
					Map<String, String> params = new HashMap<String, String>();
					String param;

					// Reads "<id>.param.1", ".param.2" and so on until the first missing index;
					// "7:abc" gives param_7=abc, a value without ":" is skipped, and "a:b:c" keeps
					// only param_a=b.
					for (int i = 1; (param = pairs.get(id + ".param." + i)) != null; i++)
					{
						String[] val = param.split(":");
						if (val.length > 1)
							params.put("param_" + val[0], val[1]);
					}

					// Positions without both a non-blank name and a non-blank title are skipped.
					if (Utils.notBlankString(name) && Utils.notBlankString(title))
					{
						Position position = new Position();
						position.setId(id);
						position.setName(name);
						position.setTitle(title);
						position.setSumm(pairs.get(id + ".summ"));
						position.setQuantity(pairs.get(id + ".quantity"));
						position.setQtyNumsAfterComma(pairs.get(id + ".qtynums"));
                        position.setQtyNumsRoundingMode(pairs.get(id + ".qtynumsRnd"));
						position.setUnit(pairs.get(id + ".unit"));
                        position.setUnitCode(pairs.get(id + ".unitCode"));
						position.setExtractor(pairs.get(id + ".extractor"));
						position.setDynclass(pairs.get(id + ".dynclass"));
						position.setInSum(inSum == null || !inSum.equals("0")); //По умолчанию позиции считаются в сумме, для этого параметр inSum может отсутствовать
						// Only the exact value "1" turns this flag on.
						position.setAddWhenLessZero(awlz != null && awlz.equals("1"));
						position.setParams(params);
						result.add(position);
					}
				}
			}

        // Titles are never blank here, so compareTo never gets a null.
        Collections.sort(
                result,
                new Comparator<Position>()
                {
                    @Override
                    public int compare(Position o1, Position o2)
                    {
                        return o1.getTitle().compareTo(o2.getTitle());
                    }
                });

		return result;
	}

	/**
	 * If two keys parse to the same id, such as "3.name" and "03.name", the one sorted later by
	 * title replaces the earlier in the map.
	 */
	public Map<Integer, Position> getPositionMap()
	{
		Map<Integer, Position> result = new HashMap<Integer, Position>();

		for (Position pos : getPositonList())
			result.put(pos.getId(), pos);

		return result;
	}
}
