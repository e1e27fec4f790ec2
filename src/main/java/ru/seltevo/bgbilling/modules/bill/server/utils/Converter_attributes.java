/*
 * Command-line tool that loads one module's "bill.attributes" setting, parses it into attribute
 * types and writes each through AttributeTypeDao. The module id comes from the first argument, and
 * a pooled database connection backs the DAO. The setting is split on ";" into entries and each
 * entry on ":" into fields. A failed update is printed and the remaining entries still run, and
 * the connection is closed in finally.
 */
package ru.seltevo.bgbilling.modules.bill.server.utils;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.modules.bill.common.bean.AttributeType;
import ru.seltevo.bgbilling.modules.bill.server.bean.AttributeTypeDao;
import ru.seltevo.bgbilling.server.util.Setup;

/**
 * Конвертор параметров для модуля бух. учёта
 *
 */
public class Converter_attributes
{
    public static void main(String[] args)
    {
        Setup setup = new Setup("data.data");
        Connection con = null;
        if(args.length < 1)
        {
            System.out.println("Error!!!");
            System.out.println("Converter_attributes not set mid");
            return;
        }
        // A non-numeric argument throws NumberFormatException here, before the try block.
        int mid = Integer.valueOf(args[0]);
        try{
            con = setup.getDBConnectionFromPool();

            AttributeTypeDao typeDao = new AttributeTypeDao(con, mid);

            //получаем все параметры из конфигурации модуля
            String config = setup.getModuleSetup(mid).get("bill.attributes", null);
            List<AttributeType> attributeTypeList = new ArrayList<>();
            if(config != null)
            {
                // формат: параметр:значение[:доп. значение];...
                for(String params : config.split(";"))
                {
                    String[] param = params.split(":");
                    // An entry without a colon, such as an empty piece after a trailing ";", is
                    // skipped, and any fields past the third are ignored.
                    if(param.length > 1)
                    {
                        param[0] = param[0].trim();
                        param[1] = param[1].trim();
                        if(param.length > 2)
                        {
                            param[2] = param[2].trim();
                        }
                        // Every entry gets id 0, e.g. " a : b " becomes (0, "a", "b", null).
                        AttributeType attributeType = new AttributeType(0, param[0], param[1], param.length>2?param[2]:null);
                        attributeTypeList.add(attributeType);
                    }
                }
            }
            else
            {
                // The list stays empty here, so the count printed is 0 and nothing is updated.
                System.out.println("Config for mid=" + mid + " null !!!");
            }
            System.out.println("Count attribute = " + attributeTypeList.size());

            for(AttributeType attributeType : attributeTypeList)
            {
                // Each update has its own try, so one bad entry does not stop the rest.
                try{
                    typeDao.update(attributeType);
                }catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            typeDao.close();

        }catch(Exception e){ e.printStackTrace(); }
        finally{
            try {
                if(con != null)
                {
                    con.close();
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }
}
