/*
 * Checks the XML fragments that Xml_ElementosEnvioNFCe builds from settings store 1 and from
 * "name=value" arrays, comparing exact strings so that tag order and empty tags are pinned down.
 * Each test starts from NT 400, written in preparar, and switches to 310 through versao to check
 * the older layout, often on the same generator. Items go through item, which puts the test's
 * pairs ahead of the common PROD pairs. They also go through imposto, which keeps the det output
 * from the imposto tag on. Failures are checked by code through assertCodigo, or by message.
 */
package br.com.tellevia.framework.mobile.gne.nfce.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import br.com.tellevia.framework.mobile.exception.TelleviaException;
import br.com.tellevia.framework.mobile.gne.Configuracao;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Xml_ElementosEnvioNFCeTest {

    /**
     * The ampersand in the description tests escaping: the expected prod holds ARROZ &amp; FEIJAO.
     * Quantity and unit price go out exactly as written, 2.0000 and 10.50.
     */
    private static final String[] PROD = {"pszCodigoItem=001", "pszDescricaoItem=ARROZ & FEIJAO",
            "pszNCM=10063021", "pszCFOP=5102", "pszUnidadeMedida=UN", "pszQuantidade=2.0000",
            "pszPrecoUnitario=10.50", "pszvProd=21.00", "pszvDesc=0.00", "pszvOutr=0.00"};

    private Context context;
    private Xml_ElementosEnvioNFCe gerador;

    @Before
    public void preparar() {
        context = RuntimeEnvironment.getApplication();
        gerador = new Xml_ElementosEnvioNFCe();
        // Rewritten before every test, so a switch to 310 made by versao inside one test does not
        // carry into the next.
        versao("400");
        // indTot 1 appears in every prod. modFrete 0 is used only when a transporter is given,
        // since an empty fnGerarTransp input gives modFrete 9.
        Configuracao.gravar(context, 1, "PROD\\indTot", "1", "TRANSP\\modFrete", "0");
    }

    /**
     * Changes only the NT version in store 1. The generators pick it up on their next call, so the
     * same gerador changes layout at once.
     */
    private void versao(String versaoNT) {
        Configuracao.gravar(context, 1, "CONFIGURACAO\\NT\\VersaoNT", versaoNT);
    }

    /** The item's own pairs first (the first match wins), then the common prod pairs. */
    private static String[] item(String... pares) {
        String[] entrada = new String[pares.length + PROD.length];
        System.arraycopy(pares, 0, entrada, 0, pares.length);
        System.arraycopy(PROD, 0, entrada, pares.length, PROD.length);
        return entrada;
    }

    private String imposto(String... pares) {
        String det = gerador.fnGerarDet(item(pares), context);
        // Keeps everything from <imposto> to the end, including infAdProd and leiImpostoFederal
        // that follow it. A det without that tag would make indexOf return -1 and substring throw.
        return det.substring(det.indexOf("<imposto>"));
    }

    private static void assertCodigo(int codigo, Runnable chamada) {
        try {
            chamada.run();
            // fail throws AssertionError, which the catch below does not take, so a call that
            // returns normally still fails the test; other exception types propagate as well.
            fail("TelleviaException esperada");
        } catch (TelleviaException e) {
            assertEquals(codigo, e.getCodigo());
        }
    }

    @Test
    public void ideVemDaConfiguracao() {
        // TipoAmbiente 3 is stored to show that the ide still carries tpAmb 2 for it. cNF was
        // never stored, yet it still appears as an empty tag.
        Configuracao.gravar(context, 1, "IDE\\cUF", "35", "IDE\\natOP", "VENDA", "IDE\\indPag", "0",
                "IDE\\Mod", "65", "IDE\\indPres", "1", "IDE\\verProc", "1.0", "IDE\\indIntermed", "1",
                "CONFIGURACAO\\TipoAmbiente", "3");
        String ide = gerador.fnGerarIde(context);
        assertTrue(ide.startsWith("<ide><cUF>35</cUF><cNF></cNF><natOp>VENDA</natOp><mod>65</mod>"));
        assertTrue(ide.contains("<tpAmb>2</tpAmb>"));
        assertTrue(ide.endsWith("<indPres>1</indPres><indIntermed>1</indIntermed><procEmi>0</procEmi>"
                + "<verProc>1.0</verProc></ide>"));

        // Under 310, indPag sits between natOp and mod, where the 400 layout has none, and an
        // empty indIntermed leaves its tag out.
        versao("310");
        Configuracao.gravar(context, 1, "CONFIGURACAO\\TipoAmbiente", "1", "IDE\\indIntermed", "");
        ide = gerador.fnGerarIde(context);
        assertTrue(ide.contains("<natOp>VENDA</natOp><indPag>0</indPag><mod>65</mod>"));
        assertTrue(ide.contains("<tpAmb>1</tpAmb>"));
        assertFalse(ide.contains("indIntermed"));
    }

    @Test
    public void infIntermedSoParaIndIntermed1() {
        // infIntermed is built only while IDE\indIntermed is 1; rewriting it to 0 below gives an
        // empty string.
        Configuracao.gravar(context, 1, "IDE\\indIntermed", "1", "infIntermed\\CNPJ", "11222333000181",
                "infIntermed\\idCadIntTran", "LOJA1");
        assertEquals("<infIntermed><CNPJ>11222333000181</CNPJ><idCadIntTran>LOJA1</idCadIntTran></infIntermed>",
                gerador.fnGerarInfIntermed(context));

        Configuracao.gravar(context, 1, "IDE\\indIntermed", "0");
        assertEquals("", gerador.fnGerarInfIntermed(context));
    }

    @Test
    public void emitDeixaIMEmBrancoDeFora() {
        // IM holds a single space, which counts as blank and leaves IM out. The unset xNome, xLgr
        // and CEP are still written as empty tags.
        Configuracao.gravar(context, 1, "EMIT\\CNPJ", "11222333000181", "EMIT\\ENDEREMIT\\UF", "SP",
                "EMIT\\IE", "111", "EMIT\\IM", " ", "EMIT\\CRT", "3");
        String emit = gerador.fnGerarEmit(context);
        assertTrue(emit.startsWith("<emit><CNPJ>11222333000181</CNPJ><xNome></xNome><enderEmit><xLgr></xLgr>"));
        assertTrue(emit.endsWith("<UF>SP</UF><CEP></CEP></enderEmit><IE>111</IE><CRT>3</CRT></emit>"));

        // A real IM goes between IE and CRT.
        Configuracao.gravar(context, 1, "EMIT\\IM", "987");
        assertTrue(gerador.fnGerarEmit(context).endsWith("<IE>111</IE><IM>987</IM><CRT>3</CRT></emit>"));
    }

    @Test
    public void destPeloTamanhoDoDocumento() {
        // The document's length picks the tag: 11 digits give CPF, 14 give CNPJ, and a value with
        // letters gives idEstrangeiro in upper case, with its punctuation kept. indIEDest 9 is
        // written for the CPF buyer. A blank CPF gives no dest at all, even when a name is given.
        assertEquals("<dest><CPF>12345678909</CPF><xNome>ANA &amp; FILHOS</xNome><indIEDest>9</indIEDest></dest>",
                gerador.fnGerarDest(new String[]{"pszCPF=12345678909", "pszNome=ANA & FILHOS"}));
        assertTrue(gerador.fnGerarDest(new String[]{"pszCPF=11222333000181"})
                .startsWith("<dest><CNPJ>11222333000181</CNPJ>"));
        assertTrue(gerador.fnGerarDest(new String[]{"pszCPF=ab(12.34)567890/xyz"})
                .startsWith("<dest><idEstrangeiro>AB(12.34)567890/XYZ</idEstrangeiro>"));
        assertEquals("", gerador.fnGerarDest(new String[]{"pszCPF= ", "pszNome=ANA"}));
    }

    @Test
    public void destRecusaDocumentoForaDaEspecificacao() {
        // Twelve digits, and a value with a hyphen and thirteen digits, both raise a
        // TelleviaException with code -99.
        assertCodigo(-99, () -> gerador.fnGerarDest(new String[]{"pszCPF=123456789012"}));
        assertCodigo(-99, () -> gerador.fnGerarDest(new String[]{"pszCPF=abc-1234567890123"}));
    }

    @Test
    public void enderDestSoComLogradouro() {
        // With pszLgr present, enderDest is written with unset fields empty, except the empty CEP,
        // which is left out. '<' and '>' are escaped, and the email comes after indIEDest.
        String dest = gerador.fnGerarDest(new String[]{"pszCPF=12345678909", "pszLgr=RUA <A>", "pszNro=1",
                "pszUF=SP", "pszCEP=", "pszEmail=a@b.com"});
        assertEquals("<dest><CPF>12345678909</CPF><enderDest><xLgr>RUA &lt;A&gt;</xLgr><nro>1</nro><xBairro></xBairro>"
                + "<cMun></cMun><xMun></xMun><UF>SP</UF></enderDest><indIEDest>9</indIEDest><email>a@b.com</email></dest>",
                dest);
        // Without pszLgr there is no enderDest, even though a number and a UF are given.
        assertFalse(gerador.fnGerarDest(new String[]{"pszCPF=12345678909", "pszNro=1", "pszUF=SP"})
                .contains("enderDest"));
    }

    @Test
    public void detJuntaProdEImposto() {
        // An unset pszcEAN gives a single space in cEAN and cEANTrib. The taxable unit, quantity
        // and unit value copy the commercial ones.
        String det = gerador.fnGerarDet(item("pszImpostoICMS=ICMS40", "ICMSorig=0", "ICMSCST=40",
                "pszImpostoPIS=PISNT", "PISCST=04", "pszImpostoCOFINS=COFINSNT", "COFINSCST=04"), context);
        assertEquals("<prod><cProd>001</cProd><cEAN> </cEAN><xProd>ARROZ &amp; FEIJAO</xProd><NCM>10063021</NCM>"
                + "<CFOP>5102</CFOP><uCom>UN</uCom><qCom>2.0000</qCom><vUnCom>10.50</vUnCom><vProd>21.00</vProd>"
                + "<cEANTrib> </cEANTrib><uTrib>UN</uTrib><qTrib>2.0000</qTrib><vUnTrib>10.50</vUnTrib>"
                + "<vDesc>0.00</vDesc><vOutro>0.00</vOutro><indTot>1</indTot></prod>"
                + "<imposto><ICMS><ICMS40><orig>0</orig><CST>40</CST></ICMS40></ICMS>"
                + "<PIS><PISNT><CST>04</CST></PISNT></PIS><COFINS><COFINSNT><CST>04</CST></COFINSNT></COFINS></imposto>",
                det);

        // pszcEAN, pszuTrib, pszqTrib and pszvUnTrib replace those defaults, and fnGerarProd
        // yields the prod part alone.
        String prod = gerador.fnGerarProd(item("pszcEAN=789", "pszuTrib=KG", "pszqTrib=5.0000", "pszvUnTrib=4.20"),
                context);
        assertTrue(prod.contains("<cEAN>789</cEAN>"));
        assertTrue(prod.contains("<uTrib>KG</uTrib><qTrib>5.0000</qTrib><vUnTrib>4.20</vUnTrib>"));
    }

    @Test
    public void prodMudaNaNT400() {
        String[] entrada = item("pszindEscala=S", "ConfRastro=1", "nLote=L1", "qLote=2", "dFab=2026-01-01",
                "dVal=2027-01-01", "pszImpostoCombustivel=1", "COMBcProdANP=210203001", "COMBpMixGN=0.50",
                "COMBdescANP=GLP", "COMBUFCons=SP");
        // Under 400, indEscala follows NCM, ConfRastro 1 adds rastro after indTot, and comb takes
        // descANP while leaving pMixGN out.
        String prod = gerador.fnGerarProd(entrada, context);
        assertTrue(prod.contains("<NCM>10063021</NCM><indEscala>S</indEscala><CFOP>"));
        assertTrue(prod.endsWith("<indTot>1</indTot><rastro><nLote>L1</nLote><qLote>2</qLote><dFab>2026-01-01</dFab>"
                + "<dVal>2027-01-01</dVal></rastro><comb><cProdANP>210203001</cProdANP><descANP>GLP</descANP>"
                + "<UFCons>SP</UFCons></comb></prod>"));

        // Under 310 the same input drops indEscala and rastro, and comb takes pMixGN instead of
        // descANP.
        versao("310");
        prod = gerador.fnGerarProd(entrada, context);
        assertFalse(prod.contains("indEscala"));
        assertTrue(prod.endsWith("<indTot>1</indTot><comb><cProdANP>210203001</cProdANP><pMixGN>0.50</pMixGN>"
                + "<UFCons>SP</UFCons></comb></prod>"));
    }

    @Test
    public void icmsEscolhidoPeloNomeDoGrupo() {
        // No PIS or COFINS type is set, so startsWith checks only the ICMS part. ICMSModBC becomes
        // modBC, and the FCP pair follows vICMS.
        assertTrue(imposto("pszImpostoICMS=ICMS00", "ICMSorig=0", "ICMSCST=00", "ICMSModBC=3", "ICMSvBC=10.00",
                "ICMSpICMS=18.00", "ICMSvICMS=1.80", "ICMSpFCP=2.00", "ICMSvFCP=0.20")
                .startsWith("<imposto><ICMS><ICMS00><orig>0</orig><CST>00</CST><modBC>3</modBC><vBC>10.00</vBC>"
                        + "<pICMS>18.00</pICMS><vICMS>1.80</vICMS><pFCP>2.00</pFCP><vFCP>0.20</vFCP></ICMS00></ICMS>"));
        // The FCP pair of ICMS00 goes out whole or not at all.
        assertFalse(imposto("pszImpostoICMS=ICMS00", "ICMSpFCP=2.00").contains("<pFCP>"));
        // ICMS20: the FCP trio and the desoneração pair, each all or none.
        assertTrue(imposto("pszImpostoICMS=ICMS20", "ICMSvBCFCP=10.00", "ICMSpFCP=2.00", "ICMSvICMSDeson=1.00")
                .contains("<vICMS></vICMS></ICMS20>"));
        // ICMSvICMS is not given, so vICMS is still written empty before the FCP and desoneração
        // tags.
        assertTrue(imposto("pszImpostoICMS=ICMS20", "ICMSvBCFCP=10.00", "ICMSpFCP=2.00", "ICMSvFCP=0.20",
                "ICMSvICMSDeson=1.00", "ICMSmotDesICMS=9").contains("<vICMS></vICMS><vBCFCP>10.00</vBCFCP>"
                + "<pFCP>2.00</pFCP><vFCP>0.20</vFCP><vICMSDeson>1.00</vICMSDeson><motDesICMS>9</motDesICMS></ICMS20>"));
        // ICMS60: the retained part needs both vBCSTRet and vICMSSTRet, and then pST is always written.
        assertTrue(imposto("pszImpostoICMS=ICMS60", "ICMSCST=60", "ICMSvBCSTRet=5.00")
                .startsWith("<imposto><ICMS><ICMS60><orig></orig><CST>60</CST></ICMS60></ICMS>"));
        assertTrue(imposto("pszImpostoICMS=ICMS60", "ICMSCST=60", "ICMSvBCSTRet=5.00", "ICMSvICMSSTRet=0.90")
                .contains("<CST>60</CST><vBCSTRet>5.00</vBCSTRet><pST></pST><vICMSSTRet>0.90</vICMSSTRet></ICMS60>"));
        // ICMS90: its own ICMS only when modBC, vBC, pICMS and vICMS are all there, pRedBC between vBC and pICMS.
        assertTrue(imposto("pszImpostoICMS=ICMS90", "ICMSCST=90", "ICMSModBC=3", "ICMSvBC=10.00", "ICMSpRedBC=5",
                "ICMSpICMS=18.00", "ICMSvICMS=1.80").contains("<CST>90</CST><modBC>3</modBC><vBC>10.00</vBC>"
                + "<pRedBC>5</pRedBC><pICMS>18.00</pICMS><vICMS>1.80</vICMS></ICMS90>"));
        assertTrue(imposto("pszImpostoICMS=ICMS90", "ICMSCST=90", "ICMSModBC=3", "ICMSvBC=10.00")
                .contains("<CST>90</CST></ICMS90>"));
        // A name that no group has gives an empty ICMS.
        assertTrue(imposto("pszImpostoICMS=ICMS99").startsWith("<imposto><ICMS></ICMS></imposto>"));
    }

    @Test
    public void issqnSemImpostoICMS() {
        // With no pszImpostoICMS in either the pairs or PROD, imposto holds only vTotTrib and
        // ISSQN, in that order, with no ICMS, PIS or COFINS.
        assertEquals("<imposto><vTotTrib>1.00</vTotTrib><ISSQN><vBC>50.00</vBC><vAliq>5.00</vAliq><vISSQN>2.50</vISSQN>"
                + "<cMunFG>3550308</cMunFG><cListServ>14.01</cListServ><vDeducao>1.00</vDeducao><indISS>1</indISS>"
                + "<indIncentivo>2</indIncentivo></ISSQN></imposto>",
                imposto("LeiImpostovTotTrib=1.00", "ISSQNvBC=50.00", "ISSQNvAliq=5.00", "ISSQNvISSQN=2.50",
                        "ISSQNcMunFG=3550308", "ISSQNcListServ=14.01", "ISSQNvDeducao=1.00", "ISSQNindISS=1",
                        "ISSQNindIncentivo=2"));
    }

    @Test
    public void pisECofinsPeloTipo() {
        String[] outrComAliquota = {"pszImpostoICMS=ICMS40", "pszImpostoPIS=PISOutr", "PISCST=99", "PISvBC=10.00",
                "PISpPIS=1.65", "PISqBCProd=3", "PISvPIS=0.17", "pszImpostoCOFINS=COFINSAliq", "COFINSCST=01",
                "COFINSvBC=10.00", "COFINSpCOFINS=7.60", "COFINSvCOFINS=0.76"};
        // PISOutr with pPIS takes the rate form of vBC, pPIS and vPIS, and the given PISqBCProd of
        // 3 is left out.
        assertTrue(imposto(outrComAliquota).endsWith("</ICMS><PIS><PISOutr><CST>99</CST><vBC>10.00</vBC>"
                + "<pPIS>1.65</pPIS><vPIS>0.17</vPIS></PISOutr></PIS><COFINS><COFINSAliq><CST>01</CST>"
                + "<vBC>10.00</vBC><pCOFINS>7.60</pCOFINS><vCOFINS>0.76</vCOFINS></COFINSAliq></COFINS></imposto>"));
        // Without pPIS, PISOutr takes the quantity form, blank values included.
        assertTrue(imposto("pszImpostoICMS=ICMS40", "pszImpostoPIS=PISOutr", "PISCST=99", "PISvBC=10.00",
                "PISvPIS=0.17", "pszImpostoCOFINS=COFINSQtde", "COFINSCST=03", "COFINSqBCProd=2",
                "COFINSvAliqProd=0.50", "COFINSvCOFINS=1.00").endsWith("<PIS><PISOutr><CST>99</CST><qBCProd></qBCProd>"
                + "<vAliqProd></vAliqProd><vPIS>0.17</vPIS></PISOutr></PIS><COFINS><COFINSQtde><CST>03</CST>"
                + "<qBCProd>2</qBCProd><vAliqProd>0.50</vAliqProd><vCOFINS>1.00</vCOFINS></COFINSQtde></COFINS></imposto>"));
        // A type that no group has leaves PIS (or COFINS) out.
        String semPis = imposto("pszImpostoICMS=ICMS40", "pszImpostoPIS=PISX", "pszImpostoCOFINS=COFINSOutr",
                "COFINSCST=99", "COFINSpCOFINS=7.60");
        // PISX matches no group, so there is no PIS tag at all. COFINSOutr with pCOFINS writes the
        // unset vBC as an empty tag.
        assertFalse(semPis.contains("PIS>"));
        assertTrue(semPis.contains("<COFINS><COFINSOutr><CST>99</CST><vBC></vBC><pCOFINS>7.60</pCOFINS>"));
    }

    @Test
    public void pisstDepoisDoPisECofinsstDepoisDoCofins() {
        // PISST is written right after PIS, and COFINSST right after COFINS, neither with a CST.
        // PISST takes the rate form from pPIS here, and COFINSST takes the quantity form from
        // qBCProd and vAliqProd.
        assertTrue(imposto("pszImpostoICMS=ICMS40", "pszImpostoPIS=PISNT", "PISCST=04",
                "pszImpostoCOFINS=COFINSSN", "COFINSCST=49",
                "pszImpostoPISST=1", "PISSTvBC=10.00", "PISSTpPIS=1.65", "PISSTvPIS=0.17",
                "pszImpostoCOFINSST=1", "COFINSSTqBCProd=2", "COFINSSTvAliqProd=0.50", "COFINSSTvCOFINS=1.00")
                .endsWith("<PIS><PISNT><CST>04</CST></PISNT></PIS>"
                        + "<PISST><vBC>10.00</vBC><pPIS>1.65</pPIS><vPIS>0.17</vPIS></PISST>"
                        + "<COFINS><COFINSSN><CST>49</CST></COFINSSN></COFINS>"
                        + "<COFINSST><qBCProd>2</qBCProd><vAliqProd>0.50</vAliqProd><vCOFINS>1.00</vCOFINS></COFINSST>"
                        + "</imposto>"));
    }

    @Test
    public void infAdProdComOTextoDoFCP() {
        // ICMSpFCP and ICMSvFCP become the infAdProd text "pFCP: 2.00 vFCP: 0.20" after imposto,
        // followed by leiImpostoFederal.
        String[] fcp = {"pszImpostoICMS=ICMS40", "ICMSpFCP=2.00", "ICMSvFCP=0.20", "LeiImpostoFederal=1.10"};
        assertTrue(imposto(fcp).endsWith("</imposto><infAdProd>pFCP: 2.00 vFCP: 0.20</infAdProd>"
                + "<leiImpostoFederal>1.10</leiImpostoFederal>"));
        // A given LeiImpostoinfAdProd comes first, escaped, then "; " and the vBCFCPST text.
        assertTrue(imposto("LeiImpostoinfAdProd=Lote <7>", "pszImpostoICMS=ICMS40", "ICMSvBCFCPST=5.00")
                .endsWith("</imposto><infAdProd>Lote &lt;7&gt;; vBCFCPST: 5.00</infAdProd>"));

        versao("310");
        // Under 310 the FCP text is not added, so there is no infAdProd and leiImpostoFederal
        // follows imposto directly.
        assertTrue(imposto(fcp).endsWith("</imposto><leiImpostoFederal>1.10</leiImpostoFederal>"));
    }

    @Test
    public void totalComOsCamposDaNT400() {
        // Under 400, ICMSTot carries vFCP, vFCPST, vFCPSTRet and vIPIDevol. Totals that are not
        // given, such as vICMS and vIPI, appear as empty tags.
        String total = gerador.fnGerarTotal(new String[]{"ICMSTotvBC=10.00", "ICMSTotvFCP=0.00",
                "ICMSTotvFCPST=0.00", "ICMSTotvFCPSTRet=0.00", "ICMSTotvIPIDevol=0.00", "ICMSTotvNF=12.00",
                "ICMSTotvTotTrib=1.50"}, context);
        assertTrue(total.startsWith("<total><ICMSTot><vBC>10.00</vBC><vICMS></vICMS><vICMSDeson></vICMSDeson>"
                + "<vFCP>0.00</vFCP><vBCST></vBCST><vST></vST><vFCPST>0.00</vFCPST><vFCPSTRet>0.00</vFCPSTRet><vProd>"));
        assertTrue(total.contains("<vIPI></vIPI><vIPIDevol>0.00</vIPIDevol><vPIS>"));
        assertTrue(total.endsWith("<vNF>12.00</vNF><vTotTrib>1.50</vTotTrib></ICMSTot></total>"));

        versao("310");
        // With 310, the FCP and vIPIDevol tags are gone even though vFCP is 1.00, and with
        // vTotTrib 0.00 the block ends at vNF.
        total = gerador.fnGerarTotal(new String[]{"ICMSTotvFCP=1.00", "ICMSTotvTotTrib=0.00"}, context);
        assertFalse(total.contains("FCP"));
        assertFalse(total.contains("IPIDevol"));
        assertTrue(total.endsWith("<vNF></vNF></ICMSTot></total>"));
    }

    @Test
    public void issqnTotSoComDCompet() {
        // With dCompet present, ISSQNtot lists only the values that are not zero. vPIS, vDeducao,
        // vOutro, both discounts and cRegTrib at 0 are left out, while vServ, vBC, vISS, vCOFINS
        // 1.00 and vISSRet 0.40 stay.
        String total = gerador.fnGerarTotal(new String[]{"ICMSTotvFCP=0.00", "ICMSTotvFCPST=0.00",
                "ICMSTotvTotTrib=0", "ISSQNTotvServ=50.00", "ISSQNTotvBC=50.00", "ISSQNTotvISS=2.50",
                "ISSQNTotvPIS=0", "ISSQNTotvCOFINS=1.00", "ISSQNTotdCompet=2026-12-15", "ISSQNTotvDeducao=0",
                "ISSQNTotvOutro=0", "ISSQNTotvDescIncond=0", "ISSQNTotvDescCond=0", "ISSQNTotvISSRet=0.40",
                "ISSQNTotcRegTrib=0"}, context);
        assertTrue(total.endsWith("</ICMSTot><ISSQNtot><vServ>50.00</vServ><vBC>50.00</vBC><vISS>2.50</vISS>"
                + "<vCOFINS>1.00</vCOFINS><dCompet>2026-12-15</dCompet><vISSRet>0.40</vISSRet></ISSQNtot></total>"));
        // vServ alone, without dCompet, gives no ISSQNtot.
        assertFalse(gerador.fnGerarTotal(new String[]{"ICMSTotvFCP=0.00", "ICMSTotvFCPST=0.00",
                "ICMSTotvTotTrib=0", "ISSQNTotvServ=50.00"}, context).contains("ISSQNtot"));
    }

    @Test
    public void transpPeloTransportador() {
        // With no transporter data, only modFrete 9 is written, not the configured 0.
        assertEquals("<transp><modFrete>9</modFrete></transp>", gerador.fnGerarTransp(new String[]{}, context));
        // The punctuation in 123456789-09 is stripped down to the 11 digits of a CPF. The
        // configured modFrete 0 is used, and the unset xEnder and xMun are empty.
        assertEquals("<transp><modFrete>0</modFrete><transporta><CPF>12345678909</CPF><xNome>A &amp; B</xNome>"
                + "<xEnder></xEnder><xMun></xMun><UF>SP</UF></transporta></transp>",
                gerador.fnGerarTransp(new String[]{"pszCPF_CNPJ=123456789-09", "pszNome=A & B", "pszUF=SP"}, context));
        assertTrue(gerador.fnGerarTransp(new String[]{"pszCPF_CNPJ=11222333000181"}, context)
                .contains("<transporta><CNPJ>11222333000181</CNPJ><xNome>"));
        try {
            // A name with no CPF or CNPJ is refused; this test checks the message text rather than
            // a code.
            gerador.fnGerarTransp(new String[]{"pszNome=TRANSPORTADORA"}, context);
            fail("TelleviaException esperada");
        } catch (TelleviaException e) {
            assertEquals("Valor de CPF/CNPJ do transportador fora da especificacao", e.getMessage());
        }
    }

    @Test
    public void pagSimples() {
        // Without pszTroco only detPag is written, and for form 01 the description is not copied
        // into xPag.
        assertEquals("<detPag><tPag>01</tPag><vPag>10.00</vPag></detPag>",
                gerador.fnGerarPag(new String[]{"pszFormaPgto=01", "pszDescricao=DINHEIRO", "pszValor=10.00"}, context));
        // For form 99 the description is split on ';', and its second field, "Vale & cia", becomes
        // the escaped xPag, with vTroco after detPag.
        String[] outros = {"pszFormaPgto=99", "pszDescricao=99;Vale & cia;x", "pszValor=10.00", "pszTroco=0.50"};
        assertEquals("<detPag><tPag>99</tPag><xPag>Vale &amp; cia</xPag><vPag>10.00</vPag></detPag><vTroco>0.50</vTroco>",
                gerador.fnGerarPag(outros, context));

        versao("310");
        // Under 310 the same input gives bare tPag and vPag, with no detPag, xPag or vTroco.
        assertEquals("<tPag>99</tPag><vPag>10.00</vPag>", gerador.fnGerarPag(outros, context));
    }

    @Test
    public void pagComCartao() {
        String[] cartao = {"pszTipoCartao=03", "pszValorPgto=20.00", "pszTipoIntegracao=", "pszCNPJCred=",
                "pszCodBandeira=01", "pszAutorizacao=", "pszDescricao="};
        // The empty CNPJCred and pszAutorizacao leave nothing in card, while the empty tpIntegra
        // is still written under 400.
        assertEquals("<detPag><tPag>03</tPag><vPag>20.00</vPag><card><tpIntegra></tpIntegra><tBand>01</tBand>"
                + "</card></detPag>", gerador.fnGerarPag(cartao, context));

        versao("310");
        // Under 310, card drops tpIntegra; the next assertion shows that without a bandeira there
        // is no card at all.
        assertEquals("<tPag>03</tPag><vPag>20.00</vPag><card><tBand>01</tBand></card>",
                gerador.fnGerarPag(cartao, context));
        assertEquals("<tPag>03</tPag><vPag>20.00</vPag>", gerador.fnGerarPag(new String[]{"pszTipoCartao=03",
                "pszValorPgto=20.00", "pszTipoIntegracao=", "pszCodBandeira=", "pszDescricao="}, context));
    }

    @Test
    public void encerramentoLevaOFCPDoTotal() {
        // fnGerarTotal keeps vFCP and vFCPST in the gerador. The next fnGerarEncerramento writes
        // them into infAdFisco and clears them, so the second call has none.
        String[] total = {"ICMSTotvFCP=1.50", "ICMSTotvFCPST=0.80", "ICMSTotvTotTrib=0"};
        gerador.fnGerarTotal(total, context);
        assertEquals("<infAdic><infAdFisco>vFCP: 1.50 vFCPST: 0.80</infAdFisco><infCpl>Obrigado &amp; volte</infCpl>"
                + "</infAdic>", gerador.fnGerarEncerramento(new String[]{"pszInfoAdic=Obrigado & volte"}, context));
        // Used up by the first call.
        assertEquals("<infAdic><infCpl>Obrigado</infCpl></infAdic>",
                gerador.fnGerarEncerramento(new String[]{"pszInfoAdic=Obrigado"}, context));

        // Stored again. A given pszInfoFisco comes first, joined to the FCP text by "; ".
        gerador.fnGerarTotal(total, context);
        assertEquals("<infAdic><infAdFisco>Obs; vFCP: 1.50 vFCPST: 0.80</infAdFisco><infCpl>Obrigado</infCpl></infAdic>",
                gerador.fnGerarEncerramento(new String[]{"pszInfoAdic=Obrigado", "pszInfoFisco=Obs"}, context));

        // Stored once more. The call with an empty pszInfoAdic returns "" yet still uses up the
        // FCP, which is why the following call shows only Obs.
        gerador.fnGerarTotal(total, context);
        assertEquals("", gerador.fnGerarEncerramento(new String[]{"pszInfoAdic="}, context));
        assertEquals("<infAdic><infAdFisco>Obs</infAdFisco></infAdic>",
                gerador.fnGerarEncerramento(new String[]{"pszInfoAdic=", "pszInfoFisco=Obs"}, context));
    }

    @Test
    public void infRespTecComHashCSRT() {
        Configuracao.gravar(context, 1, "infRespTec\\CNPJ", "99888777000166", "infRespTec\\xContato", "SUPORTE",
                "infRespTec\\email", "s@e.com", "infRespTec\\Fone", "1133334444", "infRespTec\\idCSRT", "01",
                "infRespTec\\CSRT", "ABC", "NFCE\\ChaveAcesso", "123");
        // idCSRT and hashCSRT follow fone only while a CSRT is stored.
        assertEquals("<infRespTec><CNPJ>99888777000166</CNPJ><xContato>SUPORTE</xContato><email>s@e.com</email>"
                + "<fone>1133334444</fone><idCSRT>01</idCSRT><hashCSRT>YXaNuNGjjxwW0+buqBLvQjxzkGg=</hashCSRT>"
                + "</infRespTec>", gerador.fnGerarInfRespTec(context));

        // An empty CSRT drops idCSRT and hashCSRT, leaving fone last.
        Configuracao.gravar(context, 1, "infRespTec\\CSRT", "");
        assertTrue(gerador.fnGerarInfRespTec(context).endsWith("<fone>1133334444</fone></infRespTec>"));

        // A blank Fone makes the whole group come out as an empty string.
        Configuracao.gravar(context, 1, "infRespTec\\Fone", " ");
        assertEquals("", gerador.fnGerarInfRespTec(context));
    }
}
