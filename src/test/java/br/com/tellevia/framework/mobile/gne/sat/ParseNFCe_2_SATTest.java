/*
 * Builds NFC-e strings with Xml_ElementosEnvioNFCe the way a caller does, then checks what
 * ParseNFCe_2_SAT.parseNFCe2Sat returns for them. It also checks the file and the store 2 value
 * the conversion leaves behind. preparar fills store 1 for the generators and store 2 for the
 * converter. nfce wraps the fragments with a fixed total, an empty transport and a 50.00 cash
 * payment. Rejected inputs are checked by error code.
 */
package br.com.tellevia.framework.mobile.gne.sat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import br.com.tellevia.framework.mobile.exception.TelleviaException;
import br.com.tellevia.framework.mobile.exception.TelleviaSatException;
import br.com.tellevia.framework.mobile.gne.Configuracao;
import br.com.tellevia.framework.mobile.gne.Utils;
import br.com.tellevia.framework.mobile.gne.nfce.xml.Xml_ElementosEnvioNFCe;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ParseNFCe_2_SATTest {

    /**
     * The address pairs become an entrega group after dest in the SAT input, while the SAT dest
     * keeps only CPF and xNome.
     */
    private static final String[] DEST = {"pszCPF=12345678909", "pszNome=ANA", "pszLgr=RUA A", "pszNro=10",
            "pszBairro=CENTRO", "pszMunicipio=SAO PAULO", "pszUF=SP"};
    /**
     * Percentages go out in SAT form: pICMS 18 as 18.00, pPIS 1.65 as 0.0165 (1.65 / 100 to four
     * places) and pCOFINS 7.6 as 0.0760. LeiImpostovTotTrib 3.00 becomes vItem12741.
     */
    private static final String[] ITEM_1 = {"pszImpostoICMS=ICMS00", "ICMSorig=0", "ICMSCST=00", "ICMSpICMS=18",
            "pszImpostoPIS=PISAliq", "PISCST=01", "PISvBC=21.11", "PISpPIS=1.65", "pszImpostoCOFINS=COFINSAliq",
            "COFINSCST=01", "COFINSvBC=21.11", "COFINSpCOFINS=7.6", "LeiImpostovTotTrib=3.00"};
    /**
     * Its own pszCodigoItem 002 comes before PROD's 001 and wins. ICMS60 comes out as an ICMS40
     * group that keeps CST 60.
     */
    private static final String[] ITEM_2 = {"pszCodigoItem=002", "pszImpostoICMS=ICMS60", "ICMSorig=0",
            "ICMSCST=60", "pszImpostoPIS=PISNT", "PISCST=04", "pszImpostoCOFINS=COFINSNT", "COFINSCST=04"};
    /**
     * pszQuantidade 2 comes out as qCom 2.0000, and the price 10.5559 as vUnCom 10.556 under
     * indRegra A.
     */
    private static final String[] PROD = {"pszCodigoItem=001", "pszDescricaoItem=ARROZ", "pszNCM=10063021",
            "pszCFOP=5102", "pszUnidadeMedida=UN", "pszQuantidade=2", "pszPrecoUnitario=10.5559",
            "pszvProd=21.11", "pszvDesc=0.00", "pszvOutr=0.00"};

    private static final String PROD_SAT = "<xProd>ARROZ</xProd><NCM>10063021</NCM><CFOP>5102</CFOP><uCom>UN</uCom>"
            + "<qCom>2.0000</qCom><vUnCom>10.556</vUnCom><indRegra>A</indRegra><vDesc>0.00</vDesc>"
            + "<vOutro>0.00</vOutro></prod>";

    private Context context;

    @Before
    public void preparar() {
        context = RuntimeEnvironment.getApplication();
        Configuracao.gravar(context, 1, "CONFIGURACAO\\NT\\VersaoNT", "400", "PROD\\indTot", "1");
        // Store 2 supplies the SAT ide and emit values and the rounding rule.
        Configuracao.gravar(context, 2, "CONFIGURACAO\\VersaoDadosEnt", "0.07",
                "IDENTIFICACAO_CFE\\CNPJ", "16716114000172", "IDENTIFICACAO_CFE\\signAC", "SGR",
                "IDENTIFICACAO_CFE\\numeroCaixa", "001", "EMIT\\CNPJ", "11222333000181", "EMIT\\IE", "111",
                "EMIT\\cRegTribISSQN", "1", "EMIT\\indRatISSQN", "N", "PROD\\indRegra", "A");
    }

    /** Each item's own pairs first (the first match wins), then the common prod pairs. */
    private static String[] item(String[] impostos) {
        String[] entrada = new String[impostos.length + PROD.length];
        System.arraycopy(impostos, 0, entrada, 0, impostos.length);
        System.arraycopy(PROD, 0, entrada, impostos.length, PROD.length);
        return entrada;
    }

    /** An NFC-e joined from the fragments, the way a caller joins it. */
    private String nfce(String[] dest, String[]... itens) {
        Xml_ElementosEnvioNFCe gerador = new Xml_ElementosEnvioNFCe();
        StringBuffer sb = new StringBuffer("<NFe><infNFe>");
        sb.append(gerador.fnGerarIde(context)).append(gerador.fnGerarEmit(context)).append(gerador.fnGerarDest(dest));
        for (int i = 0; i < itens.length; i++) {
            // nItem counts from 1, and the SAT input writes it with three digits, so 1 becomes
            // '001'.
            sb.append("<det nItem=\"").append(i + 1).append("\">").append(gerador.fnGerarDet(item(itens[i]), context))
                    .append("</det>");
        }
        // vDesc 1.00 becomes vDescSubtot inside DescAcrEntr and vTotTrib 5.75 becomes
        // vCFeLei12741. Payment form 01 with 50.00 becomes a single MP group.
        sb.append(gerador.fnGerarTotal(new String[]{"ICMSTotvDesc=1.00", "ICMSTotvOutro=0.00", "ICMSTotvFCP=0.00",
                        "ICMSTotvFCPST=0.00", "ICMSTotvTotTrib=5.75"}, context))
                .append(gerador.fnGerarTransp(new String[]{}, context))
                .append("<pag>").append(gerador.fnGerarPag(new String[]{"pszFormaPgto=01", "pszDescricao=DINHEIRO",
                        "pszValor=50.00"}, context)).append("</pag>")
                .append(gerador.fnGerarEncerramento(new String[]{"pszInfoAdic=Obrigado"}, context))
                .append("</infNFe></NFe>");
        return sb.toString();
    }

    private void assertCodigo(int codigo, String xml) {
        try {
            ParseNFCe_2_SAT.parseNFCe2Sat(xml, context);
            // fail's AssertionError is not caught here, so a conversion that succeeds fails the
            // test.
            fail("TelleviaException esperada");
        } catch (TelleviaException e) {
            assertEquals(codigo, e.getCodigo());
        }
    }

    @Test
    public void converteANFCeNaEntradaDoSat() throws Exception {
        String sat = ParseNFCe_2_SAT.parseNFCe2Sat(nfce(DEST, ITEM_1, ITEM_2), context);

        assertEquals("<CFe><infCFe versaoDadosEnt='0.07'><ide><CNPJ>16716114000172</CNPJ><signAC>SGR</signAC>"
                + "<numeroCaixa>001</numeroCaixa></ide><emit><CNPJ>11222333000181</CNPJ><IE>111</IE>"
                + "<cRegTribISSQN>1</cRegTribISSQN><indRatISSQN>N</indRatISSQN></emit>"
                + "<dest><CPF>12345678909</CPF><xNome>ANA</xNome></dest><entrega><xLgr>RUA A</xLgr><nro>10</nro>"
                + "<xBairro>CENTRO</xBairro><xMun>SAO PAULO</xMun><UF>SP</UF></entrega>"
                + "<det nItem='001'><prod><cProd>001</cProd>" + PROD_SAT + "<imposto><vItem12741>3.00</vItem12741>"
                + "<ICMS><ICMS00><Orig>0</Orig><CST>00</CST><pICMS>18.00</pICMS></ICMS00></ICMS>"
                + "<PIS><PISAliq><CST>01</CST><vBC>21.11</vBC><pPIS>0.0165</pPIS></PISAliq></PIS>"
                + "<COFINS><COFINSAliq><CST>01</CST><vBC>21.11</vBC><pCOFINS>0.0760</pCOFINS></COFINSAliq></COFINS>"
                + "</imposto></det>"
                + "<det nItem='002'><prod><cProd>002</cProd>" + PROD_SAT + "<imposto>"
                + "<ICMS><ICMS40><Orig>0</Orig><CST>60</CST></ICMS40></ICMS><PIS><PISNT><CST>04</CST></PISNT></PIS>"
                + "<COFINS><COFINSNT><CST>04</CST></COFINSNT></COFINS></imposto></det>"
                + "<total><DescAcrEntr><vDescSubtot>1.00</vDescSubtot></DescAcrEntr><vCFeLei12741>5.75</vCFeLei12741>"
                + "</total><pgto><MP><cMP>01</cMP><vMP>50.00</vMP></MP></pgto>"
                + "<infAdic><infCpl>Obrigado</infCpl></infAdic></infCFe></CFe>", sat);
        // The same text is written to EnvioSAT.xml in the files directory.
        assertEquals(sat, new String(Files.readAllBytes(new File(context.getFilesDir(), "EnvioSAT.xml").toPath()),
                StandardCharsets.UTF_8));
        // The buyer's CPF is kept in store 2 under CONFIGURACAO\CPF.
        assertEquals("12345678909", Utils.pesquisarValor("CONFIGURACAO\\CPF", 2, context));
    }

    @Test
    public void semDestNaoInformado() {
        // A blank CPF gives no NFC-e dest, so the SAT input has an empty dest element and no
        // entrega.
        String sat = ParseNFCe_2_SAT.parseNFCe2Sat(nfce(new String[]{"pszCPF="}, ITEM_2), context);
        assertTrue(sat.contains("</emit><dest /><det nItem='001'>"));
        // Without a CPF, the stored value is NAO INFORMADO.
        assertEquals("NAO INFORMADO", Utils.pesquisarValor("CONFIGURACAO\\CPF", 2, context));
    }

    @Test
    public void configuracaoDoSatDecideIMEVUnCom() {
        // indRegra T truncates the price, so 10.5559 at three places gives 10.555 rather than
        // 10.556. IM comes from store 2 and sits between IE and cRegTribISSQN.
        Configuracao.gravar(context, 2, "PROD\\indRegra", "T", "EMIT\\IM", "987");
        String sat = ParseNFCe_2_SAT.parseNFCe2Sat(nfce(DEST, ITEM_2), context);
        assertTrue(sat.contains("<IE>111</IE><IM>987</IM><cRegTribISSQN>"));
        assertTrue(sat.contains("<vUnCom>10.555</vUnCom><indRegra>T</indRegra>"));
    }

    @Test
    public void icms20E90ViramICMS00() {
        // ICMS20 and ICMS90 both come out as ICMS00 with their own CST, and pICMS 12 and 7.5 gain
        // two decimals.
        String sat = ParseNFCe_2_SAT.parseNFCe2Sat(nfce(DEST,
                new String[]{"pszImpostoICMS=ICMS20", "ICMSorig=1", "ICMSCST=20", "ICMSpICMS=12",
                        "pszImpostoPIS=PISNT", "pszImpostoCOFINS=COFINSNT"},
                new String[]{"pszImpostoICMS=ICMS90", "ICMSorig=0", "ICMSCST=90", "ICMSModBC=3", "ICMSvBC=10",
                        "ICMSpICMS=7.5", "ICMSvICMS=0.75", "pszImpostoPIS=PISNT", "pszImpostoCOFINS=COFINSNT"}),
                context);
        assertTrue(sat.contains("<ICMS><ICMS00><Orig>1</Orig><CST>20</CST><pICMS>12.00</pICMS></ICMS00></ICMS>"));
        assertTrue(sat.contains("<ICMS><ICMS00><Orig>0</Orig><CST>90</CST><pICMS>7.50</pICMS></ICMS00></ICMS>"));
    }

    @Test
    public void recusaNFCeIncompleta() {
        String xml = nfce(DEST, ITEM_1);
        // No det, no total or no pag each give -120. The greedy .* in replaceAll cuts from the
        // opening tag to its last close, which holds because the generated text has no line
        // breaks.
        assertCodigo(-120, nfce(DEST));
        assertCodigo(-120, xml.replaceAll("<total>.*</total>", ""));
        assertCodigo(-120, xml.replaceAll("<pag>.*</pag>", ""));
        // ICMS10 is refused with -130.
        assertCodigo(-130, nfce(DEST, new String[]{"pszImpostoICMS=ICMS10", "pszImpostoPIS=PISNT",
                "pszImpostoCOFINS=COFINSNT"}));
        try {
            // An ICMS40 item without PIS or COFINS types fails with the SAT subtype and code -251.
            ParseNFCe_2_SAT.parseNFCe2Sat(nfce(DEST, new String[]{"pszImpostoICMS=ICMS40"}), context);
            fail("TelleviaSatException esperada");
        } catch (TelleviaSatException e) {
            assertEquals(-251, e.getCodigo());
        }
    }
}
