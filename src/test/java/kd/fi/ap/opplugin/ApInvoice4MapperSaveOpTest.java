package kd.fi.ap.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

class ApInvoice4MapperSaveOpTest {

    @Test
    void savingCreatesTheSellerAndMapperThenAppendsNewRows() {
        OperationTestSupport.load("mapper.json");
        OperationTestSupport.run("save", "ap_invoice", 1L);

        List<DynamicObject> sellers = Store.find("ap_seller", new QFilter[0]);
        assertEquals(1, sellers.size());
        assertEquals("TAX-9", sellers.get(0).getString("number"));
        assertEquals(5L, sellers.get(0).getLong("asstact.id"));
        assertEquals(Arrays.asList("Steel pipe/70"), mapperRows());

        OperationTestSupport.run("save", "ap_invoice", 2L);

        assertEquals(1, Store.find("ap_seller", new QFilter[0]).size());
        assertEquals(Arrays.asList("Steel pipe/70", "Bolt/72"), mapperRows());
    }

    private static List<String> mapperRows() {
        List<DynamicObject> mappers = Store.find("ap_invoicemapper", new QFilter[] {new QFilter("number", "=", "TAX-9")});
        assertEquals(1, mappers.size());
        List<String> rows = new ArrayList<>();
        for (DynamicObject row : mappers.get(0).getDynamicObjectCollection("entry")) {
            rows.add(row.getString("e_invname") + "/" + row.getLong("e_material.id"));
        }
        return rows;
    }
}
