package br.gov.tordetra.midas.example;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ReportExampleTest {

    @Test
    public void fillsMasterAndSubreportRowsFromXml() throws Exception {
        String csv = ReportExample.toCsv(ReportExample.fill(getClass().getResourceAsStream("/example/pedidos.xml")));
        // each item's total is its Double price times its Integer quantity
        assertEquals("Pedido 1,,Ana,,\n,A,,12,87.0\n,B,,3,4.5\nPedido 2,,Bruno,,\n,C,,40,30.0\n", csv);
    }
}
