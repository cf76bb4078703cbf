/*
 * Runs save on ap_invoice from mapper.json and checks that a seller tax number gets one ap_seller
 * and one ap_invoicemapper whose entry rows grow as invoices are saved. The helper reads a
 * mapper's rows back as name/material-id strings in stored order.
 */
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
        // The first save creates seller TAX-9, linked to asstact 5, with a mapper holding invoice
        // 1's single row.
        OperationTestSupport.run("save", "ap_invoice", 1L);

        List<DynamicObject> sellers = Store.find("ap_seller", new QFilter[0]);
        assertEquals(1, sellers.size());
        assertEquals("TAX-9", sellers.get(0).getString("number"));
        assertEquals(5L, sellers.get(0).getLong("asstact.id"));
        assertEquals(Arrays.asList("Steel pipe/70"), mapperRows("TAX-9"));

        // A second save reuses that seller and appends invoice 2's row after the existing one
        // instead of replacing it.
        OperationTestSupport.run("save", "ap_invoice", 2L);

        assertEquals(1, Store.find("ap_seller", new QFilter[0]).size());
        assertEquals(Arrays.asList("Steel pipe/70", "Bolt/72"), mapperRows("TAX-9"));
    }

    /** Two invoices of one seller saved together make one seller and one mapper holding both invoices' rows. */
    @Test
    void invoicesOfOneSellerSavedTogetherShareTheSellerAndMapper() {
        OperationTestSupport.load("mapper.json");
        // Saving both in one run gives the same end state as saving them one after the other.
        OperationTestSupport.run("save", "ap_invoice", 1L, 2L);

        assertEquals(1, Store.find("ap_seller", new QFilter[0]).size());
        assertEquals(Arrays.asList("Steel pipe/70", "Bolt/72"), mapperRows("TAX-9"));
    }

    /** A stored row with an expense item only meets an invoice row with a material only; the other rows are still merged. */
    @Test
    void aStoredExpenseRowMatchedByAMaterialRowKeepsItsExpenseItem() {
        OperationTestSupport.load("mapper.json");
        // Invoice 3's material row matches the stored Freight row, which keeps material 0 and
        // expense item 80, while Nut is added as a new row.
        OperationTestSupport.run("save", "ap_invoice", 3L);

        assertEquals(Arrays.asList("Freight/0", "Nut/74"), mapperRows("TAX-8"));
        assertEquals(80L, Store.get("ap_invoicemapper", 90L).getDynamicObjectCollection("entry").get(0).getLong("e_expenseitem.id"));
    }

    private static List<String> mapperRows(String number) {
        List<DynamicObject> mappers = Store.find("ap_invoicemapper", new QFilter[] {new QFilter("number", "=", number)});
        // Fails the test unless exactly one mapper carries the number.
        assertEquals(1, mappers.size());
        List<String> rows = new ArrayList<>();
        for (DynamicObject row : mappers.get(0).getDynamicObjectCollection("entry")) {
            rows.add(row.getString("e_invname") + "/" + row.getLong("e_material.id"));
        }
        return rows;
    }
}
