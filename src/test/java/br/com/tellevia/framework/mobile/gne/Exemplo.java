/*
 * Builds a complete NFC-e with two items by calling the fragment generators in document order,
 * then converts it to SAT input and prints both strings. The generators read store 1 and the
 * converter reads store 2, so both stores are filled before the first call. Nothing is asserted,
 * so the test fails only if some call throws.
 */
package br.com.tellevia.framework.mobile.gne;

import android.content.Context;

import br.com.tellevia.framework.mobile.gne.nfce.xml.Xml_ElementosEnvioNFCe;
import br.com.tellevia.framework.mobile.gne.sat.ParseNFCe_2_SAT;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Exemplo do README: grava a configuracao, monta uma NFC-e com os fragmentos, imprime, converte para
 * a entrada do SAT e imprime. Roda no Robolectric, que faz as vezes do aparelho:
 * mvn -B test -Dtest=Exemplo
 */
@RunWith(RobolectricTestRunner.class)
public class Exemplo {

    @Test
    public void exemplo() {
        // Robolectric's application supplies the SharedPreferences and the files directory that
        // Utils works with.
        Context context = RuntimeEnvironment.getApplication();

        // Configuracao da NFC-e (tipo 1)
        String[][] nfce = {
                {"CONFIGURACAO\\NT\\VersaoNT", "400"}, {"CONFIGURACAO\\TipoAmbiente", "2"},
                {"IDE\\cUF", "35"}, {"IDE\\cNF", "12345678"}, {"IDE\\natOP", "VENDA"}, {"IDE\\Mod", "65"},
                {"IDE\\Serie", "1"}, {"IDE\\nNF", "100"}, {"IDE\\tpNF", "1"}, {"IDE\\idDest", "1"},
                {"IDE\\cMunFG", "3550308"}, {"IDE\\tpImp", "4"}, {"IDE\\tpEmis", "1"}, {"IDE\\finNfe", "1"},
                {"IDE\\indFinal", "1"}, {"IDE\\indPres", "1"}, {"IDE\\verProc", "1.0"},
                {"EMIT\\CNPJ", "11222333000181"}, {"EMIT\\xNome", "LOJA EXEMPLO LTDA"},
                {"EMIT\\ENDEREMIT\\xLgr", "RUA A"}, {"EMIT\\ENDEREMIT\\Nro", "10"}, {"EMIT\\ENDEREMIT\\xBairro", "CENTRO"},
                {"EMIT\\ENDEREMIT\\cMun", "3550308"}, {"EMIT\\ENDEREMIT\\xMun", "SAO PAULO"}, {"EMIT\\ENDEREMIT\\UF", "SP"},
                {"EMIT\\ENDEREMIT\\CEP", "01001000"}, {"EMIT\\IE", "111222333444"}, {"EMIT\\CRT", "3"},
                {"PROD\\indTot", "1"},
                {"infRespTec\\CNPJ", "99888777000166"}, {"infRespTec\\xContato", "SUPORTE"},
                {"infRespTec\\email", "suporte@exemplo.com.br"}, {"infRespTec\\Fone", "1133334444"}};
        // Store 1 is what the generators read, among them the NT version that picks the 400 layout
        // and indTot, which goes into every prod.
        for (String[] chaveValor : nfce) {
            Utils.RegAlterarValor(chaveValor[0], chaveValor[1], 1, context);
        }
        // Configuracao do SAT (tipo 2)
        String[][] sat = {
                {"CONFIGURACAO\\VersaoDadosEnt", "0.07"}, {"IDENTIFICACAO_CFE\\CNPJ", "16716114000172"},
                {"IDENTIFICACAO_CFE\\signAC", "SGR-SAT SISTEMA DE GESTAO E RETAGUARDA DO SAT"},
                {"IDENTIFICACAO_CFE\\numeroCaixa", "001"}, {"EMIT\\CNPJ", "11222333000181"},
                {"EMIT\\IE", "111222333444"}, {"EMIT\\cRegTribISSQN", "1"}, {"EMIT\\indRatISSQN", "N"},
                {"PROD\\indRegra", "A"}};
        // Store 2 is read during the conversion. Here PROD\indRegra "A" makes the item price
        // 10.5559 come out as 10.556 rather than the truncated 10.555.
        for (String[] chaveValor : sat) {
            Utils.RegAlterarValor(chaveValor[0], chaveValor[1], 2, context);
        }

        Xml_ElementosEnvioNFCe gerador = new Xml_ElementosEnvioNFCe();
        // The generators return fragments without the document root, so the caller opens NFe and
        // infNFe here and closes them at the end.
        StringBuffer sb = new StringBuffer("<NFe><infNFe>");
        // The caller also writes each det wrapper with its nItem and the pag wrapper. fnGerarTotal
        // must run before fnGerarEncerramento, because the closing fragment takes the FCP totals
        // kept by the last total call on the same generator. Item 1 amounts: 2 × 10.5559 =
        // 21.1118, so vProd is 21.11. ICMS 18% gives 3.80, PIS 1.65% gives 0.35 and COFINS 7.60%
        // gives 1.60, which add to vTotTrib 5.75. vNF 36.11 is 21.11 + 15.00, and paying 40.00
        // leaves a troco of 3.89.
        sb.append(gerador.fnGerarIde(context))
                .append(gerador.fnGerarEmit(context))
                .append(gerador.fnGerarDest(new String[]{"pszCPF=12345678909", "pszNome=MARIA DA SILVA"}))
                .append("<det nItem=\"1\">")
                .append(gerador.fnGerarDet(new String[]{"pszCodigoItem=001", "pszDescricaoItem=ARROZ 5KG",
                        "pszNCM=10063021", "pszCFOP=5102", "pszUnidadeMedida=UN", "pszQuantidade=2.0000",
                        "pszPrecoUnitario=10.5559", "pszvProd=21.11", "pszvDesc=0.00", "pszvOutr=0.00",
                        "pszImpostoICMS=ICMS00", "ICMSorig=0", "ICMSCST=00", "ICMSModBC=3", "ICMSvBC=21.11",
                        "ICMSpICMS=18.00", "ICMSvICMS=3.80", "pszImpostoPIS=PISAliq", "PISCST=01",
                        "PISvBC=21.11", "PISpPIS=1.65", "PISvPIS=0.35", "pszImpostoCOFINS=COFINSAliq",
                        "COFINSCST=01", "COFINSvBC=21.11", "COFINSpCOFINS=7.60", "COFINSvCOFINS=1.60"}, context))
                .append("</det>")
                .append("<det nItem=\"2\">")
                .append(gerador.fnGerarDet(new String[]{"pszCodigoItem=002", "pszDescricaoItem=CAFE 500G",
                        "pszNCM=09012100", "pszCFOP=5405", "pszUnidadeMedida=UN", "pszQuantidade=1.0000",
                        "pszPrecoUnitario=15.00", "pszvProd=15.00", "pszvDesc=0.00", "pszvOutr=0.00",
                        "pszImpostoICMS=ICMS60", "ICMSorig=0", "ICMSCST=60", "pszImpostoPIS=PISNT", "PISCST=04",
                        "pszImpostoCOFINS=COFINSNT", "COFINSCST=04"}, context))
                .append("</det>")
                .append(gerador.fnGerarTotal(new String[]{"ICMSTotvBC=21.11", "ICMSTotvICMS=3.80",
                        "ICMSTotvICMSDeson=0.00", "ICMSTotvFCP=0.00", "ICMSTotvBCST=0.00", "ICMSTotvST=0.00",
                        "ICMSTotvFCPST=0.00", "ICMSTotvFCPSTRet=0.00", "ICMSTotvProd=36.11", "ICMSTotvFrete=0.00",
                        "ICMSTotvSeg=0.00", "ICMSTotvDesc=0.00", "ICMSTotvII=0.00", "ICMSTotvIPI=0.00",
                        "ICMSTotvIPIDevol=0.00", "ICMSTotvPIS=0.35", "ICMSTotvCOFINS=1.60", "ICMSTotvOutro=0.00",
                        "ICMSTotvNF=36.11", "ICMSTotvTotTrib=5.75"}, context))
                .append(gerador.fnGerarTransp(new String[]{}, context))
                .append("<pag>")
                .append(gerador.fnGerarPag(new String[]{"pszFormaPgto=01", "pszDescricao=DINHEIRO",
                        "pszValor=40.00", "pszTroco=3.89"}, context))
                .append("</pag>")
                .append(gerador.fnGerarEncerramento(new String[]{"pszInfoAdic=Obrigado pela preferencia"}, context))
                .append(gerador.fnGerarInfRespTec(context))
                .append("</infNFe></NFe>");

        // The same text is printed and passed whole to the converter, which reads everything back
        // out of this string.
        String strNFCe = sb.toString();
        System.out.println("NFC-e:");
        System.out.println(strNFCe);
        System.out.println("SAT:");
        // Per ParseNFCe_2_SATTest, the conversion also writes its result to EnvioSAT.xml in the
        // files directory and saves the buyer CPF under CONFIGURACAO\CPF in store 2.
        System.out.println(ParseNFCe_2_SAT.parseNFCe2Sat(strNFCe, context));
    }
}
