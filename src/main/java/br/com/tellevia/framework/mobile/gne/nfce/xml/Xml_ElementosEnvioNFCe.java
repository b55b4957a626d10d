/*
 * Builds the XML fragments of one fiscal document as strings: ide, infIntermed, emit, dest, det
 * (prod plus imposto), total, transp, pag, infAdic and infRespTec, each from its own public
 * builder. Inputs come from two places: configuration values read with pesquisarValor by a
 * backslash-separated key and a Context, and per-call values read with procurarTagPersistencia
 * from the entrada array. Many builders parse the configured CONFIGURACAO\NT\VersaoNT as an
 * integer and switch layout between values below 400 and values of 400 or more. The tax part is
 * chosen by type name, with dispatchers for ICMS, PIS and COFINS that call one small builder per
 * variant. Two instance fields carry the FCP totals from fnGerarTotal to fnGerarEncerramento,
 * which prints and then clears them, so those two calls need the same instance and that order.
 */
package br.com.tellevia.framework.mobile.gne.nfce.xml;

import android.content.Context;

import br.com.tellevia.framework.mobile.exception.TelleviaException;
import br.com.tellevia.framework.mobile.gne.Utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.kobjects.base64.Base64;

/**
 * Extends Utils for pesquisarValor, procurarTagPersistencia and fnTaVazio, which every builder
 * uses to read values and to decide which optional elements are written. Builders return strings
 * and write nothing else, except the two FCP fields below.
 */
public class Xml_ElementosEnvioNFCe extends Utils {
    /**
     * Holds the ICMSTotvFCP text from the latest fnGerarTotal call when VersaoNT is 400 or more
     * and the text is not exactly "0.00". fnGerarEncerramento reads it into the additional-info
     * text and then resets it to null, so it lives for one document at a time.
     */
    private String strTotalFCP = null;
    /**
     * Same role as strTotalFCP for ICMSTotvFCPST. Its accessors are public, so code outside the
     * class can also read or preset the value that fnGerarEncerramento will print.
     */
    private String strTotalFCPST = null;

    //Métodos Get/Set
    private String getTotalFCP() {
        return strTotalFCP;
    }

    private void setTotalFCP(String FCP) {
        strTotalFCP = FCP;
    }

    /**
     * Public, unlike the private FCP pair, so the value is reachable from outside the class
     * between fnGerarTotal and fnGerarEncerramento.
     */
    public String getTotalFCPST() {
        return strTotalFCPST;
    }

    public void setTotalFCPST(String FCPST) {
        strTotalFCPST = FCPST;
    }

    /**
     * Replaces the five characters that are special in XML with entity references and copies every
     * other character unchanged. Example: "A & B <C>" becomes "A &amp; B &lt;C&gt;". Null input
     * returns null. Only free-text values from entrada pass through here; codes, amounts and
     * configuration values are appended as given.
     */
    private static String escaparXml(String valor) {
        if (valor == null) {
            return null;
        }
        // The buffer starts at the input length and grows only when an entity replaces a
        // character. For example, each & adds four characters, so "A & B" (5) becomes "A &amp; B"
        // (9).
        StringBuilder sb = new StringBuilder(valor.length());
        for (int i = 0; i < valor.length(); i++) {
            char c = valor.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /*
    * Métodos para gerar e inserir no arquivo os valores.
    *
    * */

    //Tag Ide
    public String fnGerarIde(Context context) {

        // VersaoNT is kept as text and later passed to Integer.parseInt. A non-numeric value makes
        // parseInt throw NumberFormatException, so this key must hold a plain integer such as 310
        // or 400 for this builder and every other builder that checks the version.
        String strVersaoNT = pesquisarValor("CONFIGURACAO\\NT\\VersaoNT", 1, context);
        StringBuffer sb;
        sb = new StringBuffer();
        String strCUF = pesquisarValor("IDE\\cUF", 1, context);
        String strCNF = pesquisarValor("IDE\\cNF", 1, context);
        String strNatOp = pesquisarValor("IDE\\natOP", 1, context);
        String strIndPag = pesquisarValor("IDE\\indPag", 1, context);
        String strMod = pesquisarValor("IDE\\Mod", 1, context);
        String strSerie = pesquisarValor("IDE\\Serie", 1, context);
        String strNNF = pesquisarValor("IDE\\nNF", 1, context);
        String strTpNF = pesquisarValor("IDE\\tpNF", 1, context);
        String strIdDest = pesquisarValor("IDE\\idDest", 1, context);
        String strCMunFG = pesquisarValor("IDE\\cMunFG", 1, context);
        String strTpImp = pesquisarValor("IDE\\tpImp", 1, context);
        String strTpEmis = pesquisarValor("IDE\\tpEmis", 1, context);
        String strFinNfe = pesquisarValor("IDE\\finNfe", 1, context);
        String strIndFinal = pesquisarValor("IDE\\indFinal", 1, context);
        String strIndPres = pesquisarValor("IDE\\indPres", 1, context);
        String strProVer = pesquisarValor("IDE\\verProc", 1, context);
        String strIndIntermed = pesquisarValor("IDE\\indIntermed", 1, context);
        // Environment values 2 and 3 are both written as tpAmb 2, and any other value, for example
        // 1, is written unchanged. equals is called directly on the looked-up value, so the key
        // must yield a non-null string or the call fails before any XML is built.
        String strTipoAmbiente = pesquisarValor("CONFIGURACAO\\TipoAmbiente", 1, context);
        if (strTipoAmbiente.equals("2") || strTipoAmbiente.equals("3")) {
            strTipoAmbiente = "2";
        }

        // Elements are appended in a fixed sequence, and configuration values go in as read,
        // without escaping. Every ide value except indIntermed is written even when it is empty,
        // which produces an empty element such as <natOp></natOp>.
        sb.append("<ide>")
                .append("<cUF>").append(strCUF).append("</cUF>")
                .append("<cNF>").append(strCNF).append("</cNF>")
                .append("<natOp>").append(strNatOp).append("</natOp>");
        // indPag exists only in the older layout. Example: VersaoNT 310 writes indPag between
        // natOp and mod, while 400 or higher skips it entirely here.
        if (Integer.parseInt(strVersaoNT) < 400) {
            sb.append("<indPag>").append(strIndPag).append("</indPag>");
        }

        // As tags dhEmi e cDV saem vazias aqui.
        sb.append("<mod>").append(strMod).append("</mod>")
                .append("<serie>").append(strSerie).append("</serie>")
                .append("<nNF>").append(strNNF).append("</nNF>")
                .append("<dhEmi>").append("").append("</dhEmi>")
                .append("<tpNF>").append(strTpNF).append("</tpNF>")
                .append("<idDest>").append(strIdDest).append("</idDest>")
                .append("<cMunFG>").append(strCMunFG).append("</cMunFG>")
                .append("<tpImp>").append(strTpImp).append("</tpImp>")
                .append("<tpEmis>").append(strTpEmis).append("</tpEmis>")
                .append("<cDV>").append("").append("</cDV>")
                .append("<tpAmb>").append(strTipoAmbiente).append("</tpAmb>")
                .append("<finNFe>").append(strFinNfe).append("</finNFe>")
                .append("<indFinal>").append(strIndFinal).append("</indFinal>")
                .append("<indPres>").append(strIndPres).append("</indPres>");

        // indIntermed is the only optional ide value, and it is left out when it is null or empty.
        // The same key drives fnGerarInfIntermed, which writes its block only for the value 1.
        if (strIndIntermed != null && !strIndIntermed.isEmpty()) {
            sb.append("<indIntermed>").append(strIndIntermed).append("</indIntermed>");
        }

        // procEmi is the literal 0 rather than a configured value, and verProc comes from
        // IDE\verProc.
        sb.append("<procEmi>").append("0").append("</procEmi>")
                .append("<verProc>").append(strProVer).append("</verProc>");

        sb.append("</ide>");
        return sb.toString();
    }

    //Tag infIntermed
    public String fnGerarInfIntermed(Context context) {
        // Returns an empty string unless IDE\indIntermed is exactly "1", so values such as 0 or an
        // empty string give no infIntermed element. equals is called directly on the looked-up
        // value, so here, unlike in fnGerarIde, it must not be null.
        StringBuffer sb = new StringBuffer();
        String strIndIntermed = pesquisarValor("IDE\\indIntermed", 1, context);
        if (strIndIntermed.equals("1")) {
            String strCNPJ = pesquisarValor("infIntermed\\CNPJ", 1, context);
            String strIdCadIntTran = pesquisarValor("infIntermed\\idCadIntTran", 1, context);

            // Once the block is chosen, CNPJ and idCadIntTran are both written as read, even if
            // one of them is empty.
            sb.append("<infIntermed>")
                    .append("<CNPJ>").append(strCNPJ).append("</CNPJ>")
                    .append("<idCadIntTran>").append(strIdCadIntTran).append("</idCadIntTran>")
                    .append("</infIntermed>");
        }
        return sb.toString();
    }

    //Tag Emit
    public String fnGerarEmit(Context context) {
        // All emitter data comes from configuration keys under EMIT and EMIT\ENDEREMIT and nothing
        // comes from entrada, so the result depends only on the configuration reachable through
        // the context.
        StringBuffer sb = new StringBuffer();
        String strCNPJ = pesquisarValor("EMIT\\CNPJ", 1, context);
        String strName = pesquisarValor("EMIT\\xNome", 1, context);
        String strxLgr = pesquisarValor("EMIT\\ENDEREMIT\\xLgr", 1, context);
        String strNro = pesquisarValor("EMIT\\ENDEREMIT\\Nro", 1, context);
        String strxBairro = pesquisarValor("EMIT\\ENDEREMIT\\xBairro", 1, context);
        String strcMun = pesquisarValor("EMIT\\ENDEREMIT\\cMun", 1, context);
        String strxMun = pesquisarValor("EMIT\\ENDEREMIT\\xMun", 1, context);
        String strUF = pesquisarValor("EMIT\\ENDEREMIT\\UF", 1, context);
        String strCEP = pesquisarValor("EMIT\\ENDEREMIT\\CEP", 1, context);
        String strIE = pesquisarValor("EMIT\\IE", 1, context);
        String strIM = pesquisarValor("EMIT\\IM", 1, context);
        String strCRT = pesquisarValor("EMIT\\CRT", 1, context);

        // Values are appended without escaping, so configured names and addresses must already be
        // valid XML text. The address block enderEmit is always complete, with all seven children
        // present even when empty.
        sb.append("<emit>")
                .append("<CNPJ>").append(strCNPJ).append("</CNPJ>")
                .append("<xNome>").append(strName).append("</xNome>")
                .append("<enderEmit>")
                .append("<xLgr>").append(strxLgr).append("</xLgr>")
                .append("<nro>").append(strNro).append("</nro>")
                .append("<xBairro>").append(strxBairro).append("</xBairro>")
                .append("<cMun>").append(strcMun).append("</cMun>")
                .append("<xMun>").append(strxMun).append("</xMun>")
                .append("<UF>").append(strUF).append("</UF>")
                .append("<CEP>").append(strCEP).append("</CEP>")
                .append("</enderEmit>")
                .append("<IE>").append(strIE).append("</IE>");
        // IM is the only optional emit element and is written only when fnTaVazio returns false
        // for it. CRT always follows it and closes the block.
        if (!fnTaVazio(strIM)) {
            sb.append("<IM>").append(strIM).append("</IM>");
        }
        sb.append("<CRT>").append(strCRT).append("</CRT>")
                .append("</emit>");

        return sb.toString();
    }

    //Tag Dest
    public String fnGerarDest(String[] entrada) {
        // Builds the recipient block from entrada. It returns an empty string when pszCPF is
        // blank, so a sale with no recipient has no dest element. The length of pszCPF decides the
        // identifier: 14 gives CNPJ, 11 gives CPF, and more than 14 gives idEstrangeiro. Any other
        // non-zero length throws TelleviaException -99.
        StringBuffer sb = new StringBuffer();
        // strRet stays empty when pszCPF is blank, and that empty string is what the method
        // returns for a sale with no recipient.
        String strRet = "";
        // The identifier is taken as given, and no punctuation is removed, so its raw length
        // decides the element. For example, a formatted value "123.456.789-09" has 14 characters
        // and would be written as CNPJ, so callers must pass digits only for CPF and CNPJ.
        String strCNPJCPFID = procurarTagPersistencia("pszCPF", entrada);

        // Everything else in the recipient block, including name and address, is read only when
        // the identifier is present. A name without an identifier is therefore never written.
        if (!fnTaVazio(strCNPJCPFID)) {
            sb.append("<dest>");

            // These are the characters allowed in idEstrangeiro: upper-case letters, digits and
            // the symbols [ : . + / ( ) ]. The loop below walks every entry of this array.
            char[] array_IDEstrangeiro =
                    {'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J',
                            'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T',
                            'U', 'V', 'X', 'W', 'Y', 'Z', '0', '1', '2', '3',
                            '4', '5', '6', '7', '8', '9', '[', ':', '.', '+',
                            '/', '(', ')', ']'};

            if (strCNPJCPFID.length() == 14) {
                sb.append("<CNPJ>").append(strCNPJCPFID).append("</CNPJ>");
            } else if (strCNPJCPFID.length() == 11) {
                sb.append("<CPF>").append(strCNPJCPFID).append("</CPF>");
            } else if (strCNPJCPFID.length() > 14) {
                // Upper-casing happens before the table check, and the upper-cased text is also
                // what gets written. Lower-case input is therefore accepted, and it appears
                // upper-case in idEstrangeiro.
                strCNPJCPFID = strCNPJCPFID.toUpperCase();
                // qtdForaDaTabela starts at the length and loses one for each character found in
                // the table. The entries are all distinct, so each character matches at most once,
                // and what remains is the number of characters outside the table. Example:
                // "ABCD1234567890XYZ" (17) ends at 0 and is written. "abc-1234567890123" ends at 1
                // because of the '-', and it throws.
                int qtdForaDaTabela = strCNPJCPFID.length();
                // The outer loop walks the 44 table entries and the inner loop walks the text, so
                // a 17-character identifier costs 44 × 17 = 748 comparisons. The order of the
                // loops does not change the final count.
                for (int i = 0; i < array_IDEstrangeiro.length; i++) {
                    for (int j = 0; j < strCNPJCPFID.length(); j++) {
                        if (strCNPJCPFID.charAt(j) == array_IDEstrangeiro[i]) {
                            qtdForaDaTabela--;
                        }
                    }
                }
                if (qtdForaDaTabela > 0) {
                    throw new TelleviaException(-99, "Conteudo da tag CPF/CNPJ/ID ESTRANGEIRO fora da especificacao");
                }
                // The identifier is written only after the count reaches zero, so a failing value
                // never produces a partial dest block. The exception leaves the method before
                // strRet is set.
                sb.append("<idEstrangeiro>").append(strCNPJCPFID).append("</idEstrangeiro>");
            } else {
                throw new TelleviaException(-99, "Tamanho da tag CPF/CNPJ/ID ESTRANGEIRO fora da especificacao");
            }

            // These keys are read only after the identifier has passed its checks, so an invalid
            // identifier throws before any of them is looked up.
            String strName = procurarTagPersistencia("pszNome", entrada);
            String strxLgr = procurarTagPersistencia("pszLgr", entrada);
            String strNro = procurarTagPersistencia("pszNro", entrada);
            String strxBairro = procurarTagPersistencia("pszBairro", entrada);
            String strcMun = procurarTagPersistencia("pszcMun", entrada);
            String strxMun = procurarTagPersistencia("pszMunicipio", entrada);
            String strUf = procurarTagPersistencia("pszUF", entrada);
            String strCep = procurarTagPersistencia("pszCEP", entrada);
            String strEmail = procurarTagPersistencia("pszEmail", entrada);

            // Free-text recipient values go through escaparXml, while the identifier above is
            // written as read. xNome is optional and is left out when fnTaVazio returns true for
            // it.
            if (!fnTaVazio(strName)) {
                sb.append("<xNome>").append(escaparXml(strName)).append("</xNome>");
            }

            // The whole enderDest block depends on pszLgr alone. When pszLgr is set, nro, xBairro,
            // cMun, xMun and UF are all written even if empty, and only CEP stays optional. When
            // pszLgr is blank, no address is written even if the other address keys have values.
            if (!fnTaVazio(strxLgr)) {

                sb.append("<enderDest>")
                        .append("<xLgr>").append(escaparXml(strxLgr)).append("</xLgr>")
                        .append("<nro>").append(escaparXml(strNro)).append("</nro>")
                        .append("<xBairro>").append(escaparXml(strxBairro)).append("</xBairro>")
                        .append("<cMun>").append(escaparXml(strcMun)).append("</cMun>")
                        .append("<xMun>").append(escaparXml(strxMun)).append("</xMun>")
                        .append("<UF>").append(escaparXml(strUf)).append("</UF>");

                // CEP is the last child of enderDest and is the only address value checked on its
                // own.
                if (!fnTaVazio(strCep)) {
                    sb.append("<CEP>").append(escaparXml(strCep)).append("</CEP>");
                }
                sb.append("</enderDest>");
            }

            // indIEDest is always the literal 9 for any recipient written here, whichever
            // identifier type was chosen.
            sb.append("<indIEDest>").append("9").append("</indIEDest>");

            if (!fnTaVazio(strEmail)) {
                sb.append("<email>").append(escaparXml(strEmail)).append("</email>");
            }

            sb.append("</dest>");
            strRet = sb.toString();
        }
        return strRet;
    }

    //Tag det
    public String fnGerarDet(String[] entrada, Context context) {
        // Concatenates the prod text and the imposto text of one item with no enclosing element
        // around them. fnGerarProd runs first, so the product data comes before the tax data, and
        // both read the same entrada, which must hold product and tax keys together.
        String strRet = "";
        strRet += fnGerarProd(entrada, context);
        strRet += fnGerarImpostos(entrada, context);

        return strRet;
    }

    //Tag Prod
    public String fnGerarProd(String[] entrada, Context context) {
        // VersaoNT decides whether indEscala, CNPJFab and cBenef may appear, and the same value is
        // read again inside fnGerarRastro and fnGerarCombustivel.
        String strVersaoNT = pesquisarValor("CONFIGURACAO\\NT\\VersaoNT", 1, context);
        StringBuffer sb = new StringBuffer();

        // Tag <cProd>
        String strcProd = procurarTagPersistencia("pszCodigoItem", entrada); // Por ser uma tag obrigatória, não precisa de tratamento.
        String strName = procurarTagPersistencia("pszDescricaoItem", entrada);
        String strNCM = procurarTagPersistencia("pszNCM", entrada);
        String strCest = procurarTagPersistencia("pszCEST", entrada);
        String strCfop = procurarTagPersistencia("pszCFOP", entrada);
        String strCom = procurarTagPersistencia("pszUnidadeMedida", entrada);
        String strqCom = procurarTagPersistencia("pszQuantidade", entrada);
        String strvUnCom = procurarTagPersistencia("pszPrecoUnitario", entrada);
        String strvProd = procurarTagPersistencia("pszvProd", entrada);
        String strVDesc = procurarTagPersistencia("pszvDesc", entrada);
        String strVOutr = procurarTagPersistencia("pszvOutr", entrada);
        // indTot is the only prod value taken from configuration instead of entrada, so it is the
        // same for every item built with one context.
        String strIndTot = pesquisarValor("PROD\\indTot", 1, context);
        String strImpostoCombustivel = procurarTagPersistencia("pszImpostoCombustivel", entrada);
        // ConfRastro and pszImpostoCombustivel act only as switches. Their text is never written,
        // but a non-blank value adds the rastro or comb block near the end of prod.
        String strConfRastro = procurarTagPersistencia("ConfRastro", entrada);
        String strUtrib = procurarTagPersistencia("pszuTrib", entrada);
        // The taxable unit, quantity and unit value each fall back to their commercial counterpart
        // when fnTaVazio is true for them. Example: an empty pszuTrib with pszUnidadeMedida UN
        // gives uTrib UN, while a given pszqTrib of 2.000 is kept as 2.000.
        strUtrib = fnTaVazio(strUtrib) ? strCom : strUtrib;
        String strqTrib = procurarTagPersistencia("pszqTrib", entrada);
        // Each of the three fallbacks is checked separately, so one taxable value can come from
        // entrada while another is copied from the commercial one.
        strqTrib = fnTaVazio(strqTrib) ? strqCom : strqTrib;
        String strvUnTrib = procurarTagPersistencia("pszvUnTrib", entrada);
        strvUnTrib = fnTaVazio(strvUnTrib) ? strvUnCom : strvUnTrib;

        // cProd opens prod and is written as given. The existing note treats it as mandatory, so
        // nothing checks it for emptiness.
        sb.append("<prod>")
                .append("<cProd>").append(strcProd).append("</cProd>");

        //Tag cEan
        String strcEan = procurarTagPersistencia("pszcEAN", entrada);
        if (!fnTaVazio(strcEan)) {
            sb.append("<cEAN>").append(strcEan).append("</cEAN>");
        } else {
            // A missing barcode is written as a single space inside cEAN instead of leaving the
            // element out, so cEAN is always present.
            sb.append("<cEAN>").append(" ").append("</cEAN>");
        }

        //Tag cBarra
        String strcBarra = procurarTagPersistencia("pszcBarra", entrada);
        // cBarra, unlike cEAN, is left out completely when empty.
        if (!fnTaVazio(strcBarra)) {
            sb.append("<cBarra>").append(strcBarra).append("</cBarra>");
        }

        // Only the description is escaped here. The code, NCM, CEST, CFOP and the numeric fields
        // are appended exactly as given.
        sb
                .append("<xProd>").append(escaparXml(strName)).append("</xProd>")
                .append("<NCM>").append(strNCM).append("</NCM>");

        // Quando produto não Tem Cest, a tag não é enviada.
        if (!fnTaVazio(strCest)) {
            sb.append("<CEST>").append(strCest).append("</CEST>");
        }

        // Example: VersaoNT 400 with pszindEscala S and the other two blank writes only indEscala
        // between CEST and CFOP. VersaoNT 310 writes none of the three even when they are set,
        // because their keys are not read at all below 400.
        if (Integer.parseInt(strVersaoNT) >= 400) {
            String strindEscala = procurarTagPersistencia("pszindEscala", entrada);
            if (!fnTaVazio(strindEscala)) {
                sb.append("<indEscala>").append(strindEscala).append("</indEscala>");
            }
            String strCNPJFab = procurarTagPersistencia("pszCNPJFab", entrada);
            if (!fnTaVazio(strCNPJFab)) {
                sb.append("<CNPJFab>").append(strCNPJFab).append("</CNPJFab>");
            }
            String strCBenef = procurarTagPersistencia("pszcBenef", entrada);
            if (!fnTaVazio(strCBenef)) {
                sb.append("<cBenef>").append(strCBenef).append("</cBenef>");
            }
        }
        // CFOP through vProd are always written, in this order, with no emptiness check on any of
        // them.
        sb
                .append("<CFOP>").append(strCfop).append("</CFOP>")
                .append("<uCom>").append(strCom).append("</uCom>")
                .append("<qCom>").append(strqCom).append("</qCom>")
                .append("<vUnCom>").append(strvUnCom).append("</vUnCom>")
                .append("<vProd>").append(strvProd).append("</vProd>");

        //Tag cEAN Trib.
        String strcEanTrib = procurarTagPersistencia("pszcEANTrib", entrada);
        if (!fnTaVazio(strcEanTrib)) {
            sb.append("<cEANTrib>").append(strcEanTrib).append("</cEANTrib>");
        } else {
            // cEANTrib follows the same rule as cEAN: an empty value becomes a single space, so
            // the element always appears.
            sb.append("<cEANTrib>").append(" ").append("</cEANTrib>");
        }

        //Tag cBarra Trib.
        String strcBarraTrib = procurarTagPersistencia("pszcBarraTrib", entrada);
        if (!fnTaVazio(strcBarraTrib)) {
            sb.append("<cBarraTrib>").append(strcBarraTrib).append("</cBarraTrib>");
        }

        // These three lines use the values after the fallback above, so they are never left empty
        // unless the commercial value was empty too.
        sb
                .append("<uTrib>").append(strUtrib).append("</uTrib>")
                .append("<qTrib>").append(strqTrib).append("</qTrib>")
                .append("<vUnTrib>").append(strvUnTrib).append("</vUnTrib>");

        //Tag vFrete
        String strvFrete = procurarTagPersistencia("pszvFrete", entrada);
        if (!fnTaVazio(strvFrete)) {
            sb.append("<vFrete>").append(strvFrete).append("</vFrete>");
        }

        // vDesc and vOutro are always written, even when empty, while vFrete just before them is
        // optional. indTot closes the required part of prod.
        sb
                .append("<vDesc>").append(strVDesc).append("</vDesc>")
                .append("<vOutro>").append(strVOutr).append("</vOutro>")
                .append("<indTot>").append(strIndTot).append("</indTot>");

        //Tag Xped.
        String strXPed = procurarTagPersistencia("pszxPed", entrada);
        if (!fnTaVazio(strXPed)) {
            sb.append("<xPed>").append(strXPed).append("</xPed>");
        }

        //Tag nItemPed
        String strNPed = procurarTagPersistencia("psznItemPed", entrada);
        if (!fnTaVazio(strNPed)) {
            sb.append("<nItemPed>").append(strNPed).append("</nItemPed>");
        }

        //Tag Rastro
        if (!fnTaVazio(strConfRastro)) {
            // fnGerarRastro returns an empty string when VersaoNT is below 400, so a set
            // ConfRastro alone does not guarantee a rastro block.
            sb.append(fnGerarRastro(entrada, context));
        }

        //Tag COmbustivel
        if (!fnTaVazio(strImpostoCombustivel)) {
            // comb is written after rastro and just before prod closes, so an item with both
            // switches carries both blocks in that order.
            sb.append(fnGerarCombustivel(entrada, context));
        }

        sb.append("</prod>");

        return sb.toString();
    }

    //Tag Rastro
    public String fnGerarRastro(String[] entrada, Context context) {
        // strRet stays empty below version 400, and that empty string is returned, so callers can
        // append the result without checking the version themselves.
        StringBuffer sb = new StringBuffer();
        String strRet = "";
        String strVersaoNT = pesquisarValor("CONFIGURACAO\\NT\\VersaoNT", 1, context);

        // The lot keys are read for every call, but they are used only inside the version check
        // below.
        String strNLote = procurarTagPersistencia("nLote", entrada);
        String strqLote = procurarTagPersistencia("qLote", entrada);
        String strdFab = procurarTagPersistencia("dFab", entrada);
        String strdVal = procurarTagPersistencia("dVal", entrada);
        String strcAgreg = procurarTagPersistencia("cAgreg", entrada);

        // From 400, nLote, qLote, dFab and dVal are always written, even when empty, and only
        // cAgreg is optional. Example: VersaoNT 400 with cAgreg blank gives a rastro element with
        // four children.
        if (Integer.parseInt(strVersaoNT) >= 400) {
            sb.append("<rastro>")
                    .append("<nLote>").append(strNLote).append("</nLote>")
                    .append("<qLote>").append(strqLote).append("</qLote>")
                    .append("<dFab>").append(strdFab).append("</dFab>")
                    .append("<dVal>").append(strdVal).append("</dVal>");
            // cAgreg must come last inside rastro, after dVal.
            if (!fnTaVazio(strcAgreg)) {
                sb.append("<cAgreg>").append(strcAgreg).append("</cAgreg>");
            }
            sb.append("</rastro>");

            strRet = sb.toString();
        }
        return strRet;
    }

    //Tag Comb
    public String fnGerarCombustivel(String[] entrada, Context context) {
        // The version decides between the older pMixGN element and the newer descANP, pGLP, pGNn,
        // pGNi and vPart group.
        String strVersaoNT = pesquisarValor("CONFIGURACAO\\NT\\VersaoNT", 1, context);
        StringBuffer sb = new StringBuffer();

        // Tag <cProdANP>
        String strCprodANP = procurarTagPersistencia("COMBcProdANP", entrada);
        // pMixGN is read for every call but is used only when VersaoNT is below 400.
        String strPmixGN = procurarTagPersistencia("COMBpMixGN", entrada);

        String strCODIF = procurarTagPersistencia("COMBCODIF", entrada);
        String strqTemp = procurarTagPersistencia("COMBqTemp", entrada);
        String strUfCons = procurarTagPersistencia("COMBUFCons", entrada);
        String strqBCProd = procurarTagPersistencia("COMBqBCProd", entrada);
        String strvAliqProd = procurarTagPersistencia("COMBvAliqProd", entrada);
        String strvCIDE = procurarTagPersistencia("COMBvCIDE", entrada);
        String strnBico = procurarTagPersistencia("COMBnBico", entrada);
        String strnBomba = procurarTagPersistencia("COMBnBomba", entrada);
        String strnTanque = procurarTagPersistencia("COMBnTanque", entrada);
        String strvEncIni = procurarTagPersistencia("COMBvEncInicial", entrada);
        String strvEncFin = procurarTagPersistencia("COMBvEncFinal", entrada);

        // cProdANP is always the first child of comb and is written as given.
        sb.append("<comb>")
                .append("<cProdANP>").append(strCprodANP).append("</cProdANP>");
        // Below 400 only pMixGN may follow cProdANP. From 400 descANP is always written, even when
        // empty, and pGLP, pGNn, pGNi and vPart follow only when set. Example: VersaoNT 400 with
        // only COMBpGLP set gives cProdANP, descANP, pGLP.
        if (Integer.parseInt(strVersaoNT) < 400) {
            if (!fnTaVazio(strPmixGN)) {
                sb.append("<pMixGN>").append(strPmixGN).append("</pMixGN>");
            }
        } else {
            // COMBdescANP and the four percentage keys are read only in this branch, so below 400
            // they are ignored.
            String strDescANP = procurarTagPersistencia("COMBdescANP", entrada);
            sb.append("<descANP>").append(strDescANP).append("</descANP>");
            String strpGLP = procurarTagPersistencia("COMBpGLP", entrada);
            if (!fnTaVazio(strpGLP)) {
                sb.append("<pGLP>").append(strpGLP).append("</pGLP>");
            }
            String strpGNn = procurarTagPersistencia("COMBpGNn", entrada);
            if (!fnTaVazio(strpGNn)) {
                sb.append("<pGNn>").append(strpGNn).append("</pGNn>");
            }
            String strpGNi = procurarTagPersistencia("COMBpGNi", entrada);
            if (!fnTaVazio(strpGNi)) {
                sb.append("<pGNi>").append(strpGNi).append("</pGNi>");
            }
            String strVPart = procurarTagPersistencia("COMBvPart", entrada);
            if (!fnTaVazio(strVPart)) {
                sb.append("<vPart>").append(strVPart).append("</vPart>");
            }
        }
        //CODIF tag
        if (!fnTaVazio(strCODIF)) {
            sb.append("<CODIF>").append(strCODIF).append("</CODIF>");
        }

        //qtemp
        if (!fnTaVazio(strqTemp)) {
            sb.append("<qTemp>").append(strqTemp).append("</qTemp>");
        }
        // UFCons is always written, even when empty, after the optional CODIF and qTemp.
        sb.append("<UFCons>").append(strUfCons).append("</UFCons>");

        //CIDE
        if (!fnTaVazio(strvCIDE) && !fnTaVazio(strqBCProd) && !fnTaVazio(strvAliqProd)) {
            sb.append("<CIDE>")
                    .append("<qBCProd>").append(strqBCProd).append("</qBCProd>")
                    .append("<vAliqProd>").append(strvAliqProd).append("</vAliqProd>")
                    .append("<vCIDE>").append(strvCIDE).append("</vCIDE>")
                    .append("</CIDE>");
        }

        //Encerrante
        if (!fnTaVazio(strnBico) && !fnTaVazio(strnTanque) && !fnTaVazio(strvEncIni) && !fnTaVazio(strvEncFin)) {
            sb.append("<encerrante>")
                    .append("<nBico>").append(strnBico).append("</nBico>");
            if (!fnTaVazio(strnBomba)) {
                sb.append("<nBomba>").append(strnBomba).append("</nBomba>");
            }
            sb.append("<nTanque>").append(strnTanque).append("</nTanque>")
                    .append("<vEncIni>").append(strvEncIni).append("</vEncIni>")
                    .append("<vEncFin>").append(strvEncFin).append("</vEncFin>")
                    .append("</encerrante>");
        }
        sb.append("</comb>");

        return sb.toString();
    }

    // TAG <imposto> --------------------------------------------------------
    // Gera ICMS (ou ISSQN), PIS, COFINS e as tags de informação adicional do produto.
    private String fnGerarImpostos(String[] entrada, Context context) {
        // The imposto element holds the item total tax, one of ICMS or ISSQN, then PIS, PISST,
        // COFINS and COFINSST, in that fixed order.
        StringBuffer sb = new StringBuffer();
        sb.append("<imposto>");

        // vTotTrib is optional per item and always comes first inside imposto.
        String strvTotTrib = procurarTagPersistencia("LeiImpostovTotTrib", entrada);
        if (!fnTaVazio(strvTotTrib)) {
            sb.append("<vTotTrib>").append(strvTotTrib).append("</vTotTrib>");
        }

        // A non-blank pszImpostoICMS selects the ICMS branch, and any other value builds ISSQN
        // instead. Each item therefore carries exactly one of the two, never both.
        String strTipoICMS = procurarTagPersistencia("pszImpostoICMS", entrada);
        if (!fnTaVazio(strTipoICMS)) {
            String strImpostoICMS = fnTratarICMS(entrada, context);
            // The ICMS wrapper is written even when fnTratarICMS returns an empty string for a
            // type name it does not know, which produces an empty ICMS element.
            sb.append("<ICMS>").append(strImpostoICMS).append("</ICMS>");
        } else {
            sb.append(fnTratarISSQN(entrada));
        }

        // PIS is added only when fnTratarPIS returns text, so an unknown or blank pszImpostoPIS
        // leaves PIS out altogether. COFINS below follows the same rule with fnTratarCOFINS.
        String strImpostoPIS = fnTratarPIS(entrada);
        if (!fnTaVazio(strImpostoPIS)) {
            sb.append("<PIS>").append(strImpostoPIS).append("</PIS>");
        }

        // PISST comes right after PIS, and COFINSST after COFINS. Their builders write their own
        // element names, so no extra wrapper is added here.
        String strImpostoPISST = procurarTagPersistencia("pszImpostoPISST", entrada);
        // PISST depends on its own switch key pszImpostoPISST and is independent of which PIS
        // variant was chosen above.
        if (!fnTaVazio(strImpostoPISST)) {
            sb.append(fnGerarPISST(entrada));
        }

        String strImpostoCOFINS = fnTratarCOFINS(entrada);
        if (!fnTaVazio(strImpostoCOFINS)) {
            sb.append("<COFINS>").append(strImpostoCOFINS).append("</COFINS>");
        }

        String strImpostoCOFINSST = procurarTagPersistencia("pszImpostoCOFINSST", entrada);
        if (!fnTaVazio(strImpostoCOFINSST)) {
            sb.append(fnGerarCOFINSST(entrada));
        }

        // imposto closes here, so infAdProd and the leiImposto elements below are written after it
        // rather than inside it, and they end up in the string returned to fnGerarDet.
        sb.append("</imposto>");

        // Valores de FCP do produto, levados para a tag infAdProd.
        String strInfAdProd = "";
        // The FCP summary text is built only from VersaoNT 400 on. Below that, strInfAdProd stays
        // empty and only the free text can fill infAdProd.
        String strVersaoNT = pesquisarValor("CONFIGURACAO\\NT\\VersaoNT", 1, context);
        if (Integer.parseInt(strVersaoNT) >= 400) {
            //vBCFCP
            String strICMSvBCFCP = procurarTagPersistencia("ICMSvBCFCP", entrada);
            if (!fnTaVazio(strICMSvBCFCP)) {
                strInfAdProd = "vBCFCP: " + strICMSvBCFCP;
            }
            //pFCP
            String strICMSpFCP = procurarTagPersistencia("ICMSpFCP", entrada);
            if (!fnTaVazio(strICMSpFCP)) {
                strInfAdProd += " pFCP: " + strICMSpFCP;
            }
            //vFCP
            String strICMSvFCP = procurarTagPersistencia("ICMSvFCP", entrada);
            if (!fnTaVazio(strICMSvFCP)) {
                strInfAdProd += " vFCP: " + strICMSvFCP;
            }
            //vBCFCPST
            String strICMSvBCFCPST = procurarTagPersistencia("ICMSvBCFCPST", entrada);
            if (!fnTaVazio(strICMSvBCFCPST)) {
                strInfAdProd += " vBCFCPST: " + strICMSvBCFCPST;
            }
            //pFCPST
            String strICMSpFCPST = procurarTagPersistencia("ICMSpFCPST", entrada);
            if (!fnTaVazio(strICMSpFCPST)) {
                strInfAdProd += " pFCPST: " + strICMSpFCPST;
            }
            //vFCPST
            String strICMSvFCPST = procurarTagPersistencia("ICMSvFCPST", entrada);
            if (!fnTaVazio(strICMSvFCPST)) {
                strInfAdProd += " vFCPST: " + strICMSvFCPST;
            }
            // Every present FCP value after the first adds a leading space, and trim removes the
            // space left when the earlier values are missing. Example: only pFCP 2.00 and vFCP
            // 1.00 build " pFCP: 2.00 vFCP: 1.00", which trims to "pFCP: 2.00 vFCP: 1.00".
            strInfAdProd = strInfAdProd.trim();
        }
        //TAG infAdProd
        String strLeiImpostoinfAdProd = procurarTagPersistencia("LeiImpostoinfAdProd", entrada);
        // When both a free text and FCP text exist, they share one infAdProd, joined by "; ".
        // Example: "Trib aprox" with "vFCP: 1.00" gives <infAdProd>Trib aprox; vFCP:
        // 1.00</infAdProd>. Only the free-text part is escaped.
        if (!fnTaVazio(strLeiImpostoinfAdProd)) {
            sb.append("<infAdProd>");
            sb.append(escaparXml(strLeiImpostoinfAdProd));

            if (!fnTaVazio(strInfAdProd)) {
                sb.append("; ").append(strInfAdProd);
            }
            sb.append("</infAdProd>");

        } else {
            // Without a free text, the FCP text alone fills infAdProd, and with neither, no
            // infAdProd is written.
            if (!fnTaVazio(strInfAdProd)) {
                sb.append("<infAdProd>").append(strInfAdProd).append("</infAdProd>");
            }
        }

        // LEI:
        String strFederal = procurarTagPersistencia("LeiImpostoFederal", entrada);
        // The three leiImposto elements are optional, written in federal, state and municipal
        // order, and appended without escaping.
        if (!fnTaVazio(strFederal)) {
            sb.append("<leiImpostoFederal>").append(strFederal).append("</leiImpostoFederal>");
        }
        String strEstadual = procurarTagPersistencia("LeiImpostoEstadual", entrada);
        if (!fnTaVazio(strEstadual)) {
            sb.append("<leiImpostoEstadual>").append(strEstadual).append("</leiImpostoEstadual>");
        }
        String strMunicipal = procurarTagPersistencia("LeiImpostoMunicipal", entrada);
        if (!fnTaVazio(strMunicipal)) {
            sb.append("<leiImpostoMunicipal>").append(strMunicipal).append("</leiImpostoMunicipal>");
        }

        return sb.toString();
    }

    // Método para julgar qual TAG ICMS referente ao item atual está sendo
    // processado
    public String fnTratarICMS(String[] entrada, Context context) {

        // Esse metodo não retorna "Tag", ele verifica para qual tag do ICMS ele
        // deve direcionar o processamento.

        String strTipoICMS = procurarTagPersistencia("pszImpostoICMS", entrada);
        String strTagICMS = "";

        // Dispatch uses exact, case-sensitive string matches, so "ICMS00" selects a builder but
        // "icms00" does not. The caller has already checked that the value is non-blank, because
        // equals is called on it directly.
        if (strTipoICMS.equals("ICMS00")) {
            strTagICMS = fnGerarICMS00(entrada, context);

        } else if (strTipoICMS.equals("ICMS10")) {
            strTagICMS = fnGerarICMS10(entrada, context);

        } else if (strTipoICMS.equals("ICMS20")) {
            strTagICMS = fnGerarICMS20(entrada, context);

        } else if (strTipoICMS.equals("ICMS30")) {
            strTagICMS = fnGerarICMS30(entrada, context);

        } else if (strTipoICMS.equals("ICMS40")) {
            // ICMS40, ICMSPart, ICMSST, ICMSSN101 and ICMSSN102 take no context because none of
            // these builders reads VersaoNT.
            strTagICMS = fnGerarICMS40(entrada);

        } else if (strTipoICMS.equals("ICMS51")) {
            strTagICMS = fnGerarICMS51(entrada, context);

        } else if (strTipoICMS.equals("ICMS60")) {
            strTagICMS = fnGerarICMS60(entrada, context);

        } else if (strTipoICMS.equals("ICMS70")) {
            strTagICMS = fnGerarICMS70(entrada, context);

        } else if (strTipoICMS.equals("ICMS90")) {
            strTagICMS = fnGerarICMS90(entrada, context);

        } else if (strTipoICMS.equals("ICMSPart")) {
            strTagICMS = fnGerarICMSPart(entrada);

        } else if (strTipoICMS.equals("ICMSST")) {
            strTagICMS = fnGerarICMSST(entrada);

        } else if (strTipoICMS.equals("ICMSSN101")) {
            strTagICMS = fnGerarICMSSN101(entrada);

        } else if (strTipoICMS.equals("ICMSSN102")) {
            strTagICMS = fnGerarICMSSN102(entrada);

        } else if (strTipoICMS.equals("ICMSSN201")) {

            strTagICMS = fnGerarICMSSN201(entrada, context);

        } else if (strTipoICMS.equals("ICMSSN202")) {
            strTagICMS = fnGerarICMSSN202(entrada, context);

        } else if (strTipoICMS.equals("ICMSSN500")) {
            strTagICMS = fnGerarICMSSN500(entrada, context);

        } else if (strTipoICMS.equals("ICMSSN900")) {
            strTagICMS = fnGerarICMSSN900(entrada, context);
        } else {
            // Any type name not listed above yields an empty string, and fnGerarImpostos still
            // wraps that empty string in an ICMS element.
            strTagICMS = "";
        }

        return strTagICMS;
    }

    //TAG: ICMS00.
    public String fnGerarICMS00(String[] entrada, Context context) {
        // Builds ICMS00 from the item keys, with the FCP pair added only from version 400.
        String strVersaoNT = pesquisarValor("CONFIGURACAO\\NT\\VersaoNT", 1, context);
        StringBuffer sb = new StringBuffer();
        String strIcmsOrig = procurarTagPersistencia("ICMSorig", entrada);
        String strCST = procurarTagPersistencia("ICMSCST", entrada);
        String strModBC = procurarTagPersistencia("ICMSModBC", entrada);
        String strvBC = procurarTagPersistencia("ICMSvBC", entrada);
        String strpICMS = procurarTagPersistencia("ICMSpICMS", entrada);
        String strvICMS = procurarTagPersistencia("ICMSvICMS", entrada);
        // orig, CST, modBC, vBC, pICMS and vICMS are always written as read, even when empty.
        sb.append("<ICMS00>")
                .append("<orig>").append(strIcmsOrig).append("</orig>")
                .append("<CST>").append(strCST).append("</CST>")
                .append("<modBC>").append(strModBC).append("</modBC>")
                .append("<vBC>").append(strvBC).append("</vBC>")
                .append("<pICMS>").append(strpICMS).append("</pICMS>")
                .append("<vICMS>").append(strvICMS).append("</vICMS>");

        // Below 400 the FCP keys are not read at all, so ICMS00 ends right after vICMS.
        if (Integer.parseInt(strVersaoNT) >= 400) {
            String strpFCP = procurarTagPersistencia("ICMSpFCP", entrada);
            String strvFCP = procurarTagPersistencia("ICMSvFCP", entrada);
            // pFCP and vFCP go together: both must be set, or neither is written. Example: pFCP
            // 2.00 with an empty vFCP writes nothing for FCP.
            if (!fnTaVazio(strpFCP) && !fnTaVazio(strvFCP)) {
                sb.append("<pFCP>").append(strpFCP).append("</pFCP>")
                        .append("<vFCP>").append(strvFCP).append("</vFCP>");
            }
        }
        sb.append("</ICMS00>");
        return sb.toString();
    }

    /**
     * Writes the base ICMS values, then the optional FCP values, then the modBCST group, then the
     * optional FCP ST values, in that fixed order.
     */
    public String fnGerarICMS10(String[] entrada, Context context) {
        String strVersaoNT = pesquisarValor("CONFIGURACAO\\NT\\VersaoNT", 1, context);
        StringBuffer sb = new StringBuffer();
        String strIcmsOrig = procurarTagPersistencia("ICMSorig", entrada);
        String strCST = procurarTagPersistencia("ICMSCST", entrada);
        String strModBC = procurarTagPersistencia("ICMSModBC", entrada);
        String strvBC = procurarTagPersistencia("ICMSvBC", entrada);
        String strpICMS = procurarTagPersistencia("ICMSpICMS", entrada);
        String strvICMS = procurarTagPersistencia("ICMSvICMS", entrada);
        String strModBCST = procurarTagPersistencia("ICMSModBCST", entrada);
        String strpMVAST = procurarTagPersistencia("ICMSpMVAST", entrada);
        String strpRedBCST = procurarTagPersistencia("ICMSpRedBCST", entrada);
        String strvBCST = procurarTagPersistencia("ICMSvBCST", entrada);
        String strpICMSST = procurarTagPersistencia("ICMSpICMSST", entrada);
        String strvICMSST = procurarTagPersistencia("ICMSvICMSST", entrada);
        sb.append("<ICMS10>")
                .append("<orig>").append(strIcmsOrig).append("</orig>")
                .append("<CST>").append(strCST).append("</CST>")
                .append("<modBC>").append(strModBC).append("</modBC>")
                .append("<vBC>").append(strvBC).append("</vBC>")
                .append("<pICMS>").append(strpICMS).append("</pICMS>")
                .append("<vICMS>").append(strvICMS).append("</vICMS>");

        // Unlike ICMS00 and ICMS20, each FCP value here is checked on its own, so any subset of
        // vBCFCP, pFCP and vFCP can appear.
        if (Integer.parseInt(strVersaoNT) >= 400) {
            String strICMSvBCFCP = procurarTagPersistencia("ICMSvBCFCP", entrada);
            if (!fnTaVazio(strICMSvBCFCP)) {
                sb.append("<vBCFCP>").append(strICMSvBCFCP).append("</vBCFCP>");
            }
            String strICMSpFCP = procurarTagPersistencia("ICMSpFCP", entrada);
            if (!fnTaVazio(strICMSpFCP)) {
                sb.append("<pFCP>").append(strICMSpFCP).append("</pFCP>");
            }
            String strICMSvFCP = procurarTagPersistencia("ICMSvFCP", entrada);
            if (!fnTaVazio(strICMSvFCP)) {
                sb.append("<vFCP>").append(strICMSvFCP).append("</vFCP>");
            }
        }

        // modBCST, vBCST, pICMSST and vICMSST are always written, while pMVAST and pRedBCST appear
        // between them only when set.
        sb.append("<modBCST>").append(strModBCST).append("</modBCST>");

        if (!fnTaVazio(strpMVAST)) {
            sb.append("<pMVAST>").append(strpMVAST).append("</pMVAST>");
        }
        if (!fnTaVazio(strpRedBCST)) {
            sb.append("<pRedBCST>").append(strpRedBCST).append("</pRedBCST>");
        }
        sb.append("<vBCST>").append(strvBCST).append("</vBCST>")
                .append("<pICMSST>").append(strpICMSST).append("</pICMSST>")
                .append("<vICMSST>").append(strvICMSST).append("</vICMSST>");

        // The FCP ST values are also checked one by one and come after vICMSST. The version is
        // parsed a second time for this check.
        if (Integer.parseInt(strVersaoNT) >= 400) {
            String strICMSvBCFCPST = procurarTagPersistencia("ICMSvBCFCPST", entrada);
            if (!fnTaVazio(strICMSvBCFCPST)) {
                sb.append("<vBCFCPST>").append(strICMSvBCFCPST).append("</vBCFCPST>");
            }
            String strICMSpFCPST = procurarTagPersistencia("ICMSpFCPST", entrada);
            if (!fnTaVazio(strICMSpFCPST)) {
                sb.append("<pFCPST>").append(strICMSpFCPST).append("</pFCPST>");
            }
            String strICMSvFCPST = procurarTagPersistencia("ICMSvFCPST", entrada);
            if (!fnTaVazio(strICMSvFCPST)) {
                sb.append("<vFCPST>").append(strICMSvFCPST).append("</vFCPST>");
            }
        }

        sb.append("</ICMS10>");

        return sb.toString();
    }

    /**
     * ICMS20 adds pRedBC between modBC and vBC, and it ends with the optional desoneration pair.
     */
    public String fnGerarICMS20(String[] entrada, Context context) {
        String strVersaoNT = pesquisarValor("CONFIGURACAO\\NT\\VersaoNT", 1, context);
        StringBuffer sb = new StringBuffer();
        String strIcmsOrig = procurarTagPersistencia("ICMSorig", entrada);
        String strCST = procurarTagPersistencia("ICMSCST", entrada);
        String strModBC = procurarTagPersistencia("ICMSModBC", entrada);
        String strPRedBC = procurarTagPersistencia("ICMSpRedBC", entrada);
        String strvBC = procurarTagPersistencia("ICMSvBC", entrada);
        String strpICMS = procurarTagPersistencia("ICMSpICMS", entrada);
        String strvICMS = procurarTagPersistencia("ICMSvICMS", entrada);
        sb.append("<ICMS20>")
                .append("<orig>").append(strIcmsOrig).append("</orig>")
                .append("<CST>").append(strCST).append("</CST>")
                .append("<modBC>").append(strModBC).append("</modBC>")
                .append("<pRedBC>").append(strPRedBC).append("</pRedBC>")
                .append("<vBC>").append(strvBC).append("</vBC>")
                .append("<pICMS>").append(strpICMS).append("</pICMS>")
                .append("<vICMS>").append(strvICMS).append("</vICMS>");

        // In ICMS20 the three FCP values are all-or-nothing. Example: vBCFCP and pFCP set with
        // vFCP empty writes none of them.
        if (Integer.parseInt(strVersaoNT) >= 400) {
            String strICMSvBCFCP = procurarTagPersistencia("ICMSvBCFCP", entrada);
            String strpFCP = procurarTagPersistencia("ICMSpFCP", entrada);
            String strICMSvFCP = procurarTagPersistencia("ICMSvFCP", entrada);
            // All three FCP values must be non-blank for the group to be written.
            if (!fnTaVazio(strICMSvBCFCP) && !fnTaVazio(strpFCP) && !fnTaVazio(strICMSvFCP)) {
                sb.append("<vBCFCP>").append(strICMSvBCFCP).append("</vBCFCP>")
                        .append("<pFCP>").append(strpFCP).append("</pFCP>")
                        .append("<vFCP>").append(strICMSvFCP).append("</vFCP>");
            }
        }

        // vICMSDeson and motDesICMS are written together only when both are set. The same pair
        // rule closes ICMS30, ICMS40, ICMS70 and ICMS90.
        String strICMSvICMSDeson = procurarTagPersistencia("ICMSvICMSDeson", entrada);
        String strICMSmotDesICMS = procurarTagPersistencia("ICMSmotDesICMS", entrada);
        if (!fnTaVazio(strICMSvICMSDeson) && !fnTaVazio(strICMSmotDesICMS)) {
            sb.append("<vICMSDeson>").append(strICMSvICMSDeson).append("</vICMSDeson>")
                    .append("<motDesICMS>").append(strICMSmotDesICMS).append("</motDesICMS>");
        }
        sb.append("</ICMS20>");
        return sb.toString();
    }

    /**
     * ICMS30 has no base ICMS group and moves from CST straight to the substitution values.
     */
    public String fnGerarICMS30(String[] entrada, Context context) {
        String strVersaoNT = pesquisarValor("CONFIGURACAO\\NT\\VersaoNT", 1, context);
        StringBuffer sb = new StringBuffer();
        String strIcmsOrig = procurarTagPersistencia("ICMSorig", entrada);
        String strCST = procurarTagPersistencia("ICMSCST", entrada);
        String strModBCST = procurarTagPersistencia("ICMSModBCST", entrada);
        String strpMVAST = procurarTagPersistencia("ICMSpMVAST", entrada);
        String strpRedBCST = procurarTagPersistencia("ICMSpRedBCST", entrada);
        String strvBCST = procurarTagPersistencia("ICMSvBCST", entrada);
        String strpICMSST = procurarTagPersistencia("ICMSpICMSST", entrada);
        String strvICMSST = procurarTagPersistencia("ICMSvICMSST", entrada);

        // modBCST is always written right after CST.
        sb.append("<ICMS30>")
                .append("<orig>").append(strIcmsOrig).append("</orig>")
                .append("<CST>").append(strCST).append("</CST>")
                .append("<modBCST>").append(strModBCST).append("</modBCST>");

        // pMVAST and pRedBCST are the only optional values in the substitution part, each checked
        // on its own.
        if (!fnTaVazio(strpMVAST)) {
            sb.append("<pMVAST>").append(strpMVAST).append("</pMVAST>");
        }

        if (!fnTaVazio(strpRedBCST)) {
            sb.append("<pRedBCST>").append(strpRedBCST).append("</pRedBCST>");
        }

        sb.append("<vBCST>").append(strvBCST).append("</vBCST>")
                .append("<pICMSST>").append(strpICMSST).append("</pICMSST>")
                .append("<vICMSST>").append(strvICMSST).append("</vICMSST>");

        // The FCP ST values are checked one by one, as in ICMS10.
        if (Integer.parseInt(strVersaoNT) >= 400) {
            String strICMSvBCFCPST = procurarTagPersistencia("ICMSvBCFCPST", entrada);
            if (!fnTaVazio(strICMSvBCFCPST)) {
                sb.append("<vBCFCPST>").append(strICMSvBCFCPST).append("</vBCFCPST>");
            }
            String strICMSpFCPST = procurarTagPersistencia("ICMSpFCPST", entrada);
            if (!fnTaVazio(strICMSpFCPST)) {
                sb.append("<pFCPST>").append(strICMSpFCPST).append("</pFCPST>");
            }
            String strICMSvFCPST = procurarTagPersistencia("ICMSvFCPST", entrada);
            if (!fnTaVazio(strICMSvFCPST)) {
                sb.append("<vFCPST>").append(strICMSvFCPST).append("</vFCPST>");
            }
        }

        // The desoneration pair is read after the FCP block and written only when both values are
        // set.
        String strICMSvICMSDeson = procurarTagPersistencia("ICMSvICMSDeson", entrada);
        String strICMSmotDesICMS = procurarTagPersistencia("ICMSmotDesICMS", entrada);
        if (!fnTaVazio(strICMSvICMSDeson) && !fnTaVazio(strICMSmotDesICMS)) {
            sb.append("<vICMSDeson>").append(strICMSvICMSDeson).append("</vICMSDeson>")
                    .append("<motDesICMS>").append(strICMSmotDesICMS).append("</motDesICMS>");
        }
        sb.append("</ICMS30>");
        return sb.toString();
    }

    /**
     * ICMS40 writes only orig and CST, plus the optional desoneration pair. It reads nothing from
     * configuration.
     */
    public String fnGerarICMS40(String[] entrada) {
        StringBuffer sb = new StringBuffer();
        String strIcmsOrig = procurarTagPersistencia("ICMSorig", entrada);
        String strCST = procurarTagPersistencia("ICMSCST", entrada);
        sb.append("<ICMS40>")
                .append("<orig>").append(strIcmsOrig).append("</orig>")
                .append("<CST>").append(strCST).append("</CST>");

        //Tags Opcionais
        String strICMSvICMSDeson = procurarTagPersistencia("ICMSvICMSDeson", entrada);
        String strICMSmotDesICMS = procurarTagPersistencia("ICMSmotDesICMS", entrada);
        // Both vICMSDeson and motDesICMS must be set, or neither is written.
        if (!fnTaVazio(strICMSvICMSDeson) && !fnTaVazio(strICMSmotDesICMS)) {
            sb.append("<vICMSDeson>").append(strICMSvICMSDeson).append("</vICMSDeson>")
                    .append("<motDesICMS>").append(strICMSmotDesICMS).append("</motDesICMS>");
        }
        sb.append("</ICMS40>");
        return sb.toString();
    }

    /**
     * In ICMS51 every field after CST is optional and checked on its own, while the element order
     * stays fixed.
     */
    public String fnGerarICMS51(String[] entrada, Context context) {
        String strVersaoNT = pesquisarValor("CONFIGURACAO\\NT\\VersaoNT", 1, context);
        StringBuffer sb = new StringBuffer();
        String strIcmsOrig = procurarTagPersistencia("ICMSorig", entrada);
        String strCST = procurarTagPersistencia("ICMSCST", entrada);
        String strModBC = procurarTagPersistencia("ICMSModBC", entrada);
        String strpRedBC = procurarTagPersistencia("ICMSpRedBC", entrada);
        String strvBC = procurarTagPersistencia("ICMSvBC", entrada);
        String strpICMS = procurarTagPersistencia("ICMSpICMS", entrada);
        String strvICMSOp = procurarTagPersistencia("ICMSvICMSOp", entrada);
        String strpDif = procurarTagPersistencia("ICMSpDif", entrada);
        String strvICMSDif = procurarTagPersistencia("ICMSvICMSDif", entrada);
        String strvICMS = procurarTagPersistencia("ICMSvICMS", entrada);

        // Only orig and CST are guaranteed in ICMS51, so a call with just these two keys yields a
        // valid, minimal element.
        sb.append("<ICMS51>")
                .append("<orig>").append(strIcmsOrig).append("</orig>")
                .append("<CST>").append(strCST).append("</CST>");
        // Each check below is independent. Example: vBC 100.00 and vICMS 18.00 with everything
        // else blank gives orig, CST, vBC, vICMS.
        if (!fnTaVazio(strModBC)) {
            sb.append("<modBC>").append(strModBC).append("</modBC>");
        }
        if (!fnTaVazio(strpRedBC)) {
            sb.append("<pRedBC>").append(strpRedBC).append("</pRedBC>");
        }
        if (!fnTaVazio(strvBC)) {
            sb.append("<vBC>").append(strvBC).append("</vBC>");
        }
        if (!fnTaVazio(strpICMS)) {
            sb.append("<pICMS>").append(strpICMS).append("</pICMS>");
        }
        if (!fnTaVazio(strvICMSOp)) {
            sb.append("<vICMSOp>").append(strvICMSOp).append("</vICMSOp>");
        }
        if (!fnTaVazio(strpDif)) {
            sb.append("<pDif>").append(strpDif).append("</pDif>");
        }
        if (!fnTaVazio(strvICMSDif)) {
            sb.append("<vICMSDif>").append(strvICMSDif).append("</vICMSDif>");
        }
        if (!fnTaVazio(strvICMS)) {
            sb.append("<vICMS>").append(strvICMS).append("</vICMS>");
        }

        // From 400, the FCP values are added one by one after vICMS.
        if (Integer.parseInt(strVersaoNT) >= 400) {

            String strICMSvBCFCP = procurarTagPersistencia("ICMSvBCFCP", entrada);
            if (!fnTaVazio(strICMSvBCFCP)) {
                sb.append("<vBCFCP>").append(strICMSvBCFCP).append("</vBCFCP>");
            }
            String strICMSpFCP = procurarTagPersistencia("ICMSpFCP", entrada);
            if (!fnTaVazio(strICMSpFCP)) {
                sb.append("<pFCP>").append(strICMSpFCP).append("</pFCP>");
            }
            String strICMSvFCP = procurarTagPersistencia("ICMSvFCP", entrada);
            if (!fnTaVazio(strICMSvFCP)) {
                sb.append("<vFCP>").append(strICMSvFCP).append("</vFCP>");
            }
        }
        sb.append("</ICMS51>");
        return sb.toString();
    }

    /**
     * ICMS60 carries only orig and CST unconditionally. Its other groups depend on which keys are
     * set and on the version.
     */
    public String fnGerarICMS60(String[] entrada, Context context) {
        String strVersaoNT = pesquisarValor("CONFIGURACAO\\NT\\VersaoNT", 1, context);
        StringBuffer sb = new StringBuffer();
        String strIcmsOrig = procurarTagPersistencia("ICMSorig", entrada);
        String strCST = procurarTagPersistencia("ICMSCST", entrada);

        sb.append("<ICMS60>")
                .append("<orig>").append(strIcmsOrig).append("</orig>")
                .append("<CST>").append(strCST).append("</CST>");

        String strvBCSTRet = procurarTagPersistencia("ICMSvBCSTRet", entrada);
        String strvICMSSTRet = procurarTagPersistencia("ICMSvICMSSTRet", entrada);
        // The vBCSTRet group needs both vBCSTRet and vICMSSTRet. Inside it, vICMSSubstituto sits
        // between pST and vICMSSTRet when set.
        if (!fnTaVazio(strvBCSTRet) && !fnTaVazio(strvICMSSTRet)) {
            sb.append("<vBCSTRet>").append(strvBCSTRet).append("</vBCSTRet>");

            // From 400, pST is written whenever the vBCSTRet group is written, even if ICMSpST is
            // blank.
            if (Integer.parseInt(strVersaoNT) >= 400) {
                String strpST = procurarTagPersistencia("ICMSpST", entrada);
                sb.append("<pST>").append(strpST).append("</pST>");
            }

            String strvICMSSubstituto = procurarTagPersistencia("ICMSvICMSSubstituto", entrada);
            if (!fnTaVazio(strvICMSSubstituto)) {
                sb.append("<vICMSSubstituto>").append(strvICMSSubstituto).append("</vICMSSubstituto>");
            }
            sb.append("<vICMSSTRet>").append(strvICMSSTRet).append("</vICMSSTRet>");
        }
        // From 400 two more groups may follow, each all-or-nothing: the three FCPSTRet values and
        // the four effective-base values.
        if (Integer.parseInt(strVersaoNT) >= 400) {
            String strvBCFCPSTRet = procurarTagPersistencia("ICMSvBCFCPSTRet", entrada);
            String strpFCPSTRet = procurarTagPersistencia("ICMSpFCPSTRet", entrada);
            String strvFCPSTRet = procurarTagPersistencia("ICMSvFCPSTRet", entrada);
            // The empty branch skips the group when any of the three values is blank. Only when
            // all three are set does the else branch write them.
            if (fnTaVazio(strvBCFCPSTRet) || fnTaVazio(strpFCPSTRet) || fnTaVazio(strvFCPSTRet)) {
            } else {
                sb.append("<vBCFCPSTRet>").append(strvBCFCPSTRet).append("</vBCFCPSTRet>")
                        .append("<pFCPSTRet>").append(strpFCPSTRet).append("</pFCPSTRet>")
                        .append("<vFCPSTRet>").append(strvFCPSTRet).append("</vFCPSTRet>");
            }

            String strpRedBCEfet = procurarTagPersistencia("ICMSpRedBCEfet", entrada);
            String strvBCEfet = procurarTagPersistencia("ICMSvBCEfet", entrada);
            String strpICMSEfet = procurarTagPersistencia("ICMSpICMSEfet", entrada);
            String strvICMSEfet = procurarTagPersistencia("ICMSvICMSEfet", entrada);

            // pRedBCEfet, vBCEfet, pICMSEfet and vICMSEfet must all be set. Example: three of the
            // four set writes none of them.
            if (!fnTaVazio(strpRedBCEfet) && !fnTaVazio(strvBCEfet) && !fnTaVazio(strpICMSEfet) && !fnTaVazio(strvICMSEfet)) {

                sb.append("<pRedBCEfet>").append(strpRedBCEfet).append("</pRedBCEfet>")
                        .append("<vBCEfet>").append(strvBCEfet).append("</vBCEfet>")
                        .append("<pICMSEfet>").append(strpICMSEfet).append("</pICMSEfet>")
                        .append("<vICMSEfet>").append(strvICMSEfet).append("</vICMSEfet>");
            }
        }
        sb.append("</ICMS60>");
        return sb.toString();
    }

    /**
     * ICMS70 combines the ICMS20 base with the ICMS10 substitution part, then ends with the
     * desoneration pair.
     */
    public String fnGerarICMS70(String[] entrada, Context context) {
        String strVersaoNT = pesquisarValor("CONFIGURACAO\\NT\\VersaoNT", 1, context);
        StringBuffer sb = new StringBuffer();
        String strIcmsOrig = procurarTagPersistencia("ICMSorig", entrada);
        String strCST = procurarTagPersistencia("ICMSCST", entrada);
        String strModBC = procurarTagPersistencia("ICMSModBC", entrada);
        String strpRedBC = procurarTagPersistencia("ICMSpRedBC", entrada);
        String strvBC = procurarTagPersistencia("ICMSvBC", entrada);
        String strpICMS = procurarTagPersistencia("ICMSpICMS", entrada);
        String strvICMS = procurarTagPersistencia("ICMSvICMS", entrada);
        String strModBCST = procurarTagPersistencia("ICMSModBCST", entrada);
        String strpMVAST = procurarTagPersistencia("ICMSpMVAST", entrada);
        String strpRedBCST = procurarTagPersistencia("ICMSpRedBCST", entrada);
        String strvBCST = procurarTagPersistencia("ICMSvBCST", entrada);
        String strpICMSST = procurarTagPersistencia("ICMSpICMSST", entrada);
        String strvICMSST = procurarTagPersistencia("ICMSvICMSST", entrada);
        // CAMPOS OPCIONAIS BELLOW
        String strICMSvICMSDeson = procurarTagPersistencia("ICMSvICMSDeson", entrada);
        String strICMSmotDesICMS = procurarTagPersistencia("ICMSmotDesICMS", entrada);

        sb.append("<ICMS70>")
                .append("<orig>").append(strIcmsOrig).append("</orig>")
                .append("<CST>").append(strCST).append("</CST>")
                .append("<modBC>").append(strModBC).append("</modBC>")
                .append("<pRedBC>").append(strpRedBC).append("</pRedBC>")
                .append("<vBC>").append(strvBC).append("</vBC>")
                .append("<pICMS>").append(strpICMS).append("</pICMS>")
                .append("<vICMS>").append(strvICMS).append("</vICMS>");

        // As in ICMS10, each FCP value is checked on its own, so they can appear in any subset.
        if (Integer.parseInt(strVersaoNT) >= 400) {
            String strICMSvBCFCP = procurarTagPersistencia("ICMSvBCFCP", entrada);
            if (!fnTaVazio(strICMSvBCFCP)) {
                sb.append("<vBCFCP>").append(strICMSvBCFCP).append("</vBCFCP>");
            }
            String strICMSpFCP = procurarTagPersistencia("ICMSpFCP", entrada);
            if (!fnTaVazio(strICMSpFCP)) {
                sb.append("<pFCP>").append(strICMSpFCP).append("</pFCP>");
            }
            String strICMSvFCP = procurarTagPersistencia("ICMSvFCP", entrada);
            if (!fnTaVazio(strICMSvFCP)) {
                sb.append("<vFCP>").append(strICMSvFCP).append("</vFCP>");
            }
        }

        // modBCST is always written here, even if the substitution values are empty.
        sb.append("<modBCST>").append(strModBCST).append("</modBCST>");

        if (!fnTaVazio(strpMVAST)) {
            sb.append("<pMVAST>").append(strpMVAST).append("</pMVAST>");
        }
        if (!fnTaVazio(strpRedBCST)) {
            sb.append("<pRedBCST>").append(strpRedBCST).append("</pRedBCST>");
        }

        sb.append("<vBCST>").append(strvBCST).append("</vBCST>")
                .append("<pICMSST>").append(strpICMSST).append("</pICMSST>")
                .append("<vICMSST>").append(strvICMSST).append("</vICMSST>");

        if (Integer.parseInt(strVersaoNT) >= 400) {
            String strICMSvBCFCPST = procurarTagPersistencia("ICMSvBCFCPST", entrada);

            if (!fnTaVazio(strICMSvBCFCPST)) {
                sb.append("<vBCFCPST>").append(strICMSvBCFCPST).append("</vBCFCPST>");
            }

            String strICMSpFCPST = procurarTagPersistencia("ICMSpFCPST", entrada);
            if (!fnTaVazio(strICMSpFCPST)) {
                sb.append("<pFCPST>").append(strICMSpFCPST).append("</pFCPST>");
            }

            String strICMSvFCPST = procurarTagPersistencia("ICMSvFCPST", entrada);
            if (!fnTaVazio(strICMSvFCPST)) {
                sb.append("<vFCPST>").append(strICMSvFCPST).append("</vFCPST>");
            }
        }

        // The desoneration pair closes ICMS70 only when both values are set.
        if (!fnTaVazio(strICMSvICMSDeson) && !fnTaVazio(strICMSmotDesICMS)) {
            sb.append("<vICMSDeson>").append(strICMSvICMSDeson).append("</vICMSDeson>")
                    .append("<motDesICMS>").append(strICMSmotDesICMS).append("</motDesICMS>");
        }

        sb.append("</ICMS70>");

        return sb.toString();
    }

    /**
     * In ICMS90 only orig and CST are guaranteed, and every later group is all-or-nothing.
     */
    public String fnGerarICMS90(String[] entrada, Context context) {
        String strVersaoNT = pesquisarValor("CONFIGURACAO\\NT\\VersaoNT", 1, context);
        StringBuffer sb = new StringBuffer();
        String strIcmsOrig = procurarTagPersistencia("ICMSorig", entrada);
        String strCST = procurarTagPersistencia("ICMSCST", entrada);
        /*
         * TAGS OPCIONAIS A PARTIR DAQUI
         */
        sb.append("<ICMS90>")
                .append("<orig>").append(strIcmsOrig).append("</orig>")
                .append("<CST>").append(strCST).append("</CST>");

        String strICMSModBC = procurarTagPersistencia("ICMSModBC", entrada);
        String strICMSvBC = procurarTagPersistencia("ICMSvBC", entrada);
        String strICMSpICMS = procurarTagPersistencia("ICMSpICMS", entrada);
        String strICMSvICMS = procurarTagPersistencia("ICMSvICMS", entrada);

        // The modBC group needs modBC, vBC, pICMS and vICMS all set. pRedBC alone is never
        // written, because it is read only inside this group.
        if (!fnTaVazio(strICMSModBC) && !fnTaVazio(strICMSvBC)
                && !fnTaVazio(strICMSpICMS) && !fnTaVazio(strICMSvICMS)) {

            sb.append("<modBC>").append(strICMSModBC).append("</modBC>")
                    .append("<vBC>").append(strICMSvBC).append("</vBC>");

            // pRedBC is optional inside the group and goes between vBC and pICMS.
            String strICMSpRedBC = procurarTagPersistencia("ICMSpRedBC", entrada);
            if (!fnTaVazio(strICMSpRedBC)) {
                sb.append("<pRedBC>").append(strICMSpRedBC).append("</pRedBC>");
            }
            sb.append("<pICMS>").append(strICMSpICMS).append("</pICMS>")
                    .append("<vICMS>").append(strICMSvICMS).append("</vICMS>");
        }

        // The FCP triple is written only when vBCFCP, pFCP and vFCP are all set, and only from
        // version 400.
        if (Integer.parseInt(strVersaoNT) >= 400) {
            String strICMSvBCFCP = procurarTagPersistencia("ICMSvBCFCP", entrada);
            String strICMSpFCP = procurarTagPersistencia("ICMSpFCP", entrada);
            String strICMSvFCP = procurarTagPersistencia("ICMSvFCP", entrada);

            if (!fnTaVazio(strICMSvBCFCP) && !fnTaVazio(strICMSpFCP) && !fnTaVazio(strICMSvFCP)) {

                sb.append("<vBCFCP>").append(strICMSvBCFCP).append("</vBCFCP>")
                        .append("<pFCP>").append(strICMSpFCP).append("</pFCP>")
                        .append("<vFCP>").append(strICMSvFCP).append("</vFCP>");
            }
        }

        String strICMSModBCST = procurarTagPersistencia("ICMSModBCST", entrada);
        String strICMSvBCST = procurarTagPersistencia("ICMSvBCST", entrada);
        String strICMSpICMSST = procurarTagPersistencia("ICMSpICMSST", entrada);
        String strICMSvICMSST = procurarTagPersistencia("ICMSvICMSST", entrada);

        // The substitution group needs modBCST, vBCST, pICMSST and vICMSST all set. pMVAST and
        // pRedBCST are optional inside it.
        if (!fnTaVazio(strICMSModBCST) && !fnTaVazio(strICMSvBCST) && !fnTaVazio(strICMSpICMSST) && !fnTaVazio(strICMSvICMSST)) {

            sb.append("<modBCST>").append(strICMSModBCST).append("</modBCST>");

            String strICMSpMVAST = procurarTagPersistencia("ICMSpMVAST", entrada);
            String strICMSpRedBCST = procurarTagPersistencia("ICMSpRedBCST", entrada);

            if (!fnTaVazio(strICMSpMVAST)) {
                sb.append("<pMVAST>").append(strICMSpMVAST).append("</pMVAST>");
            }

            if (!fnTaVazio(strICMSpRedBCST)) {
                sb.append("<pRedBCST>").append(strICMSpRedBCST).append("</pRedBCST>");
            }

            sb.append("<vBCST>").append(strICMSvBCST).append("</vBCST>")
                    .append("<pICMSST>").append(strICMSpICMSST).append("</pICMSST>")
                    .append("<vICMSST>").append(strICMSvICMSST).append("</vICMSST>");
        }

        // The FCP ST triple follows the same all-or-nothing rule from version 400.
        if (Integer.parseInt(strVersaoNT) >= 400) {
            String strICMSvBCFCPST = procurarTagPersistencia("ICMSvBCFCPST", entrada);
            String strICMSpFCPST = procurarTagPersistencia("ICMSpFCPST", entrada);
            String strICMSvFCPST = procurarTagPersistencia("ICMSvFCPST", entrada);
            if (!fnTaVazio(strICMSvBCFCPST) && !fnTaVazio(strICMSpFCPST) && !fnTaVazio(strICMSvFCPST)) {
                sb.append("<vBCFCPST>").append(strICMSvBCFCPST).append("</vBCFCPST>")
                        .append("<pFCPST>").append(strICMSpFCPST).append("</pFCPST>")
                        .append("<vFCPST>").append(strICMSvFCPST).append("</vFCPST>");
            }
        }

        String strICMSvICMSDeson = procurarTagPersistencia("ICMSvICMSDeson", entrada);

        String strICMSmotDesICMS = procurarTagPersistencia("ICMSmotDesICMS", entrada);

        if (!fnTaVazio(strICMSvICMSDeson) && !fnTaVazio(strICMSmotDesICMS)) {
            sb.append("<vICMSDeson>").append(strICMSvICMSDeson).append("</vICMSDeson>")
                    .append("<motDesICMS>").append(strICMSmotDesICMS).append("</motDesICMS>");
        }

        sb.append("</ICMS90>");

        return sb.toString();
    }

    /**
     * ICMSPart writes all its values except pRedBC, pMVAST and pRedBCST, which are optional. It
     * ends with pBCOp and UFST.
     */
    public String fnGerarICMSPart(String[] entrada) {
        StringBuffer sb = new StringBuffer();
        String strIcmsOrig = procurarTagPersistencia("ICMSorig", entrada);
        String strCST = procurarTagPersistencia("ICMSCST", entrada);
        String strModBC = procurarTagPersistencia("ICMSModBC", entrada);
        String strvBC = procurarTagPersistencia("ICMSvBC", entrada);
        String strpRedBC = procurarTagPersistencia("ICMSpRedBC", entrada);
        String strpICMS = procurarTagPersistencia("ICMSpICMS", entrada);
        String strvICMS = procurarTagPersistencia("ICMSvICMS", entrada);
        String strModBCST = procurarTagPersistencia("ICMSModBCST", entrada);
        String strpMVAST = procurarTagPersistencia("ICMSpMVAST", entrada);
        String strpRedBCST = procurarTagPersistencia("ICMSpRedBCST", entrada);
        String strvBCST = procurarTagPersistencia("ICMSvBCST", entrada);
        String strpICMSST = procurarTagPersistencia("ICMSpICMSST", entrada);
        String strvICMSST = procurarTagPersistencia("ICMSvICMSST", entrada);

        String strpBCOp = procurarTagPersistencia("ICMSpBCOp", entrada);
        String strUFST = procurarTagPersistencia("ICMSUFST", entrada);

        // orig, CST, modBC and vBC are always written, even when empty.
        sb.append("<ICMSPart>")
                .append("<orig>").append(strIcmsOrig).append("</orig>")
                .append("<CST>").append(strCST).append("</CST>")
                .append("<modBC>").append(strModBC).append("</modBC>")
                .append("<vBC>").append(strvBC).append("</vBC>");

        if (!fnTaVazio(strpRedBC)) {
            sb.append("<pRedBC>").append(strpRedBC).append("</pRedBC>");
        }

        // pICMS, vICMS and modBCST always follow pRedBC, whether or not pRedBC was written.
        sb.append("<pICMS>").append(strpICMS).append("</pICMS>")
                .append("<vICMS>").append(strvICMS).append("</vICMS>")
                .append("<modBCST>").append(strModBCST).append("</modBCST>");

        if (!fnTaVazio(strpMVAST)) {
            sb.append("<pMVAST>").append(strpMVAST).append("</pMVAST>");
        }
        if (!fnTaVazio(strpRedBCST)) {
            sb.append("<pRedBCST>").append(strpRedBCST).append("</pRedBCST>");
        }

        // pBCOp and UFST are always written last, after vICMSST.
        sb.append("<vBCST>").append(strvBCST).append("</vBCST>")
                .append("<pICMSST>").append(strpICMSST).append("</pICMSST>")
                .append("<vICMSST>").append(strvICMSST).append("</vICMSST>")
                .append("<pBCOp>").append(strpBCOp).append("</pBCOp>")
                .append("<UFST>").append(strUFST).append("</UFST>")
                .append("</ICMSPart>");

        return sb.toString();
    }

    /**
     * ICMSST has no optional value: all six keys are always written in this order, even when
     * empty.
     */
    public String fnGerarICMSST(String[] entrada) {
        StringBuffer sb = new StringBuffer();
        String strIcmsOrig = procurarTagPersistencia("ICMSorig", entrada);
        String strCST = procurarTagPersistencia("ICMSCST", entrada);
        String strvBCSTRet = procurarTagPersistencia("ICMSvBCSTRet", entrada);
        String strvICMSSTRet = procurarTagPersistencia("ICMSvICMSSTRet", entrada);
        String strvBCSTDest = procurarTagPersistencia("ICMSvBCSTDest", entrada);
        String strvICMSSTDest = procurarTagPersistencia("ICMSvICMSSTDest", entrada);

        sb.append("<ICMSST>")
                .append("<orig>").append(strIcmsOrig).append("</orig>")
                .append("<CST>").append(strCST).append("</CST>")
                .append("<vBCSTRet>").append(strvBCSTRet).append("</vBCSTRet>")
                .append("<vICMSSTRet>").append(strvICMSSTRet).append("</vICMSSTRet>")
                .append("<vBCSTDest>").append(strvBCSTDest).append("</vBCSTDest>")
                .append("<vICMSSTDest>").append(strvICMSSTDest).append("</vICMSSTDest>")
                .append("</ICMSST>");
        return sb.toString();
    }

    /**
     * ICMSSN101 always writes orig, CSOSN, pCredSN and vCredICMSSN, and it does not depend on the
     * version.
     */
    public String fnGerarICMSSN101(String[] entrada) {
        StringBuffer sb = new StringBuffer();
        String strIcmsOrig = procurarTagPersistencia("ICMSorig", entrada);
        String strCSOSN = procurarTagPersistencia("ICMSCSOSN", entrada);
        String strpCredSN = procurarTagPersistencia("ICMSpCredSN", entrada);
        String strvCredICMSSN = procurarTagPersistencia("ICMSvCredICMSSN", entrada);

        sb.append("<ICMSSN101>")
                .append("<orig>").append(strIcmsOrig).append("</orig>")
                .append("<CSOSN>").append(strCSOSN).append("</CSOSN>")
                .append("<pCredSN>").append(strpCredSN).append("</pCredSN>")
                .append("<vCredICMSSN>").append(strvCredICMSSN).append("</vCredICMSSN>")

                .append("</ICMSSN101>");
        return sb.toString();
    }

    /**
     * ICMSSN102 writes only orig and CSOSN.
     */
    public String fnGerarICMSSN102(String[] entrada) {
        StringBuffer sb = new StringBuffer();
        String strIcmsOrig = procurarTagPersistencia("ICMSorig", entrada);
        String strCSOSN = procurarTagPersistencia("ICMSCSOSN", entrada);

        sb.append("<ICMSSN102>")
                .append("<orig>").append(strIcmsOrig).append("</orig>")
                .append("<CSOSN>").append(strCSOSN).append("</CSOSN>")
                .append("</ICMSSN102>");
        return sb.toString();
    }

    /**
     * ICMSSN201 writes the substitution group, then, from 400, the FCP ST values and the credit
     * pair.
     */
    public String fnGerarICMSSN201(String[] entrada, Context context) {
        String strVersaoNT = pesquisarValor("CONFIGURACAO\\NT\\VersaoNT", 1, context);
        StringBuffer sb = new StringBuffer();
        String strIcmsOrig = procurarTagPersistencia("ICMSorig", entrada);
        String strCSOSN = procurarTagPersistencia("ICMSCSOSN", entrada);
        String strModBCST = procurarTagPersistencia("ICMSModBCST", entrada);
        String strpMVAST = procurarTagPersistencia("ICMSpMVAST", entrada);
        String strpRedBCST = procurarTagPersistencia("ICMSpRedBCST", entrada);
        String strvBCST = procurarTagPersistencia("ICMSvBCST", entrada);
        String strpICMSST = procurarTagPersistencia("ICMSpICMSST", entrada);
        String strvICMSST = procurarTagPersistencia("ICMSvICMSST", entrada);
        String strpCredSN = procurarTagPersistencia("ICMSpCredSN", entrada);
        String strvCredICMSSN = procurarTagPersistencia("ICMSvCredICMSSN", entrada);

        sb.append("<ICMSSN201>")
                .append("<orig>").append(strIcmsOrig).append("</orig>")
                .append("<CSOSN>").append(strCSOSN).append("</CSOSN>")
                .append("<modBCST>").append(strModBCST).append("</modBCST>");

        if (!fnTaVazio(strpMVAST)) {
            sb.append("<pMVAST>").append(strpMVAST).append("</pMVAST>");
        }
        if (!fnTaVazio(strpRedBCST)) {
            sb.append("<pRedBCST>").append(strpRedBCST).append("</pRedBCST>");
        }

        sb.append("<vBCST>").append(strvBCST).append("</vBCST>")
                .append("<pICMSST>").append(strpICMSST).append("</pICMSST>")
                .append("<vICMSST>").append(strvICMSST).append("</vICMSST>");

        // pCredSN and vCredICMSSN sit inside the version check. Below 400 they are not written
        // even when set, and from 400 they are always written after the FCP ST values, even when
        // empty.
        if (Integer.parseInt(strVersaoNT) >= 400) {

            String strICMSvBCFCPST = procurarTagPersistencia("ICMSvBCFCPST", entrada);
            if (!fnTaVazio(strICMSvBCFCPST)) {
                sb.append("<vBCFCPST>").append(strICMSvBCFCPST).append("</vBCFCPST>");
            }

            String strICMSpFCPST = procurarTagPersistencia("ICMSpFCPST", entrada);
            if (!fnTaVazio(strICMSpFCPST)) {
                sb.append("<pFCPST>").append(strICMSpFCPST).append("</pFCPST>");
            }

            String strICMSvFCPST = procurarTagPersistencia("ICMSvFCPST", entrada);
            if (!fnTaVazio(strICMSvFCPST)) {
                sb.append("<vFCPST>").append(strICMSvFCPST).append("</vFCPST>");
            }
            // Unlike ICMSSN900, the credit pair here has no emptiness check.
            sb.append("<pCredSN>").append(strpCredSN).append("</pCredSN>")
                    .append("<vCredICMSSN>").append(strvCredICMSSN).append("</vCredICMSSN>");
        }
        sb.append("</ICMSSN201>");

        return sb.toString();
    }

    /**
     * ICMSSN202 matches ICMSSN201 but has no credit pair.
     */
    public String fnGerarICMSSN202(String[] entrada, Context context) {
        String strVersaoNT = pesquisarValor("CONFIGURACAO\\NT\\VersaoNT", 1, context);
        StringBuffer sb = new StringBuffer();
        String strIcmsOrig = procurarTagPersistencia("ICMSorig", entrada);
        String strCSOSN = procurarTagPersistencia("ICMSCSOSN", entrada);
        String strModBCST = procurarTagPersistencia("ICMSModBCST", entrada);
        String strpMVAST = procurarTagPersistencia("ICMSpMVAST", entrada);
        String strpRedBCST = procurarTagPersistencia("ICMSpRedBCST", entrada);
        String strvBCST = procurarTagPersistencia("ICMSvBCST", entrada);
        String strpICMSST = procurarTagPersistencia("ICMSpICMSST", entrada);
        String strvICMSST = procurarTagPersistencia("ICMSvICMSST", entrada);

        sb.append("<ICMSSN202>")
                .append("<orig>").append(strIcmsOrig).append("</orig>")
                .append("<CSOSN>").append(strCSOSN).append("</CSOSN>")
                .append("<modBCST>").append(strModBCST).append("</modBCST>");

        if (!fnTaVazio(strpMVAST)) {
            sb.append("<pMVAST>").append(strpMVAST).append("</pMVAST>");
        }
        if (!fnTaVazio(strpRedBCST)) {
            sb.append("<pRedBCST>").append(strpRedBCST).append("</pRedBCST>");
        }

        sb.append("<vBCST>").append(strvBCST).append("</vBCST>")
                .append("<pICMSST>").append(strpICMSST).append("</pICMSST>")
                .append("<vICMSST>").append(strvICMSST).append("</vICMSST>");

        if (Integer.parseInt(strVersaoNT) >= 400) {
            String strICMSvBCFCPST = procurarTagPersistencia("ICMSvBCFCPST", entrada);
            if (!fnTaVazio(strICMSvBCFCPST)) {
                sb.append("<vBCFCPST>").append(strICMSvBCFCPST).append("</vBCFCPST>");
            }

            String strICMSpFCPST = procurarTagPersistencia("ICMSpFCPST", entrada);
            if (!fnTaVazio(strICMSpFCPST)) {
                sb.append("<pFCPST>").append(strICMSpFCPST).append("</pFCPST>");
            }

            String strICMSvFCPST = procurarTagPersistencia("ICMSvFCPST", entrada);
            if (!fnTaVazio(strICMSvFCPST)) {
                sb.append("<vFCPST>").append(strICMSvFCPST).append("</vFCPST>");
            }
        }
        sb.append("</ICMSSN202>");

        return sb.toString();
    }

    /**
     * ICMSSN500 follows the ICMS60 layout with CSOSN in place of CST.
     */
    public String fnGerarICMSSN500(String[] entrada, Context context) {
        String strVersaoNT = pesquisarValor("CONFIGURACAO\\NT\\VersaoNT", 1, context);
        StringBuffer sb = new StringBuffer();
        String strIcmsOrig = procurarTagPersistencia("ICMSorig", entrada);
        String strCSOSN = procurarTagPersistencia("ICMSCSOSN", entrada);

        sb.append("<ICMSSN500>")
                .append("<orig>").append(strIcmsOrig).append("</orig>")
                .append("<CSOSN>").append(strCSOSN).append("</CSOSN>");

        String strvBCSTRet = procurarTagPersistencia("ICMSvBCSTRet", entrada);
        String strvICMSSTRet = procurarTagPersistencia("ICMSvICMSSTRet", entrada);
        // The vBCSTRet group needs both vBCSTRet and vICMSSTRet, and from 400 pST goes inside it
        // even when blank.
        if (!fnTaVazio(strvBCSTRet) && !fnTaVazio(strvICMSSTRet)) {
            sb.append("<vBCSTRet>").append(strvBCSTRet).append("</vBCSTRet>");
            if (Integer.parseInt(strVersaoNT) >= 400) {
                String strpST = procurarTagPersistencia("ICMSpST", entrada);
                sb.append("<pST>").append(strpST).append("</pST>");
            }

            String strvICMSSubstituto = procurarTagPersistencia("ICMSvICMSSubstituto", entrada);
            if (!fnTaVazio(strvICMSSubstituto)) {
                sb.append("<vICMSSubstituto>").append(strvICMSSubstituto).append("</vICMSSubstituto>");
            }

            sb.append("<vICMSSTRet>").append(strvICMSSTRet).append("</vICMSSTRet>");
        }
        // The FCPSTRet triple and the effective-base group are both all-or-nothing and appear only
        // from version 400.
        if (Integer.parseInt(strVersaoNT) >= 400) {

            String strvBCFCPSTRet = procurarTagPersistencia("ICMSvBCFCPSTRet", entrada);
            String strpFCPSTRet = procurarTagPersistencia("ICMSpFCPSTRet", entrada);
            String strvFCPSTRet = procurarTagPersistencia("ICMSvFCPSTRet", entrada);

            // This check is the positive form of the one in fnGerarICMS60, with the same result:
            // all three values must be set.
            if (!fnTaVazio(strvBCFCPSTRet) && !fnTaVazio(strpFCPSTRet) && !fnTaVazio(strvFCPSTRet)) {
                sb.append("<vBCFCPSTRet>").append(strvBCFCPSTRet).append("</vBCFCPSTRet>")
                        .append("<pFCPSTRet>").append(strpFCPSTRet).append("</pFCPSTRet>")
                        .append("<vFCPSTRet>").append(strvFCPSTRet).append("</vFCPSTRet>");
            }

            String strpRedBCEfet = procurarTagPersistencia("ICMSpRedBCEfet", entrada);
            String strvBCEfet = procurarTagPersistencia("ICMSvBCEfet", entrada);
            String strpICMSEfet = procurarTagPersistencia("ICMSpICMSEfet", entrada);
            String strvICMSEfet = procurarTagPersistencia("ICMSvICMSEfet", entrada);

            if (!fnTaVazio(strpRedBCEfet) && !fnTaVazio(strvBCEfet) && !fnTaVazio(strpICMSEfet) && !fnTaVazio(strvICMSEfet)) {
                sb.append("<pRedBCEfet>").append(strpRedBCEfet).append("</pRedBCEfet>")
                        .append("<vBCEfet>").append(strvBCEfet).append("</vBCEfet>")
                        .append("<pICMSEfet>").append(strpICMSEfet).append("</pICMSEfet>")
                        .append("<vICMSEfet>").append(strvICMSEfet).append("</vICMSEfet>");
            }
        }
        sb.append("</ICMSSN500>");

        return sb.toString();
    }

    /**
     * ICMSSN900 combines the ICMS90 groups with CSOSN, has no base FCP triple, and ends with an
     * optional credit pair.
     */
    public String fnGerarICMSSN900(String[] entrada, Context context) {
        String strVersaoNT = pesquisarValor("CONFIGURACAO\\NT\\VersaoNT", 1, context);
        StringBuffer sb = new StringBuffer();
        String strIcmsOrig = procurarTagPersistencia("ICMSorig", entrada);
        String strCSOSN = procurarTagPersistencia("ICMSCSOSN", entrada);

        sb.append("<ICMSSN900>")
                .append("<orig>").append(strIcmsOrig).append("</orig>")
                .append("<CSOSN>").append(strCSOSN).append("</CSOSN>");

        String strICMSModBC = procurarTagPersistencia("ICMSModBC", entrada);
        String strICMSvBC = procurarTagPersistencia("ICMSvBC", entrada);
        String strICMSpICMS = procurarTagPersistencia("ICMSpICMS", entrada);
        String strICMSvICMS = procurarTagPersistencia("ICMSvICMS", entrada);

        // The modBC group needs four values, and pRedBC is optional inside it, exactly as in
        // ICMS90.
        if (!fnTaVazio(strICMSModBC) && !fnTaVazio(strICMSvBC) && !fnTaVazio(strICMSpICMS) && !fnTaVazio(strICMSvICMS)) {
            sb.append("<modBC>").append(strICMSModBC).append("</modBC>")
                    .append("<vBC>").append(strICMSvBC).append("</vBC>");

            String strICMSpRedBC = procurarTagPersistencia("ICMSpRedBC", entrada);
            if (!fnTaVazio(strICMSpRedBC)) {
                sb.append("<pRedBC>").append(strICMSpRedBC).append("</pRedBC>");
            }

            sb.append("<pICMS>").append(strICMSpICMS).append("</pICMS>")
                    .append("<vICMS>").append(strICMSvICMS).append("</vICMS>");
        }

        String strICMSModBCST = procurarTagPersistencia("ICMSModBCST", entrada);
        String strICMSvBCST = procurarTagPersistencia("ICMSvBCST", entrada);
        String strICMSpICMSST = procurarTagPersistencia("ICMSpICMSST", entrada);
        String strICMSvICMSST = procurarTagPersistencia("ICMSvICMSST", entrada);

        // The substitution group needs modBCST, vBCST, pICMSST and vICMSST, while pMVAST and
        // pRedBCST stay optional inside it.
        if (!fnTaVazio(strICMSModBCST) && !fnTaVazio(strICMSvBCST) && !fnTaVazio(strICMSpICMSST) && !fnTaVazio(strICMSvICMSST)) {
            sb.append("<modBCST>").append(strICMSModBCST).append("</modBCST>");

            String strICMSpMVAST = procurarTagPersistencia("ICMSpMVAST", entrada);
            String strICMSpRedBCST = procurarTagPersistencia("ICMSpRedBCST", entrada);

            if (!fnTaVazio(strICMSpMVAST)) {
                sb.append("<pMVAST>").append(strICMSpMVAST).append("</pMVAST>");
            }
            if (!fnTaVazio(strICMSpRedBCST)) {
                sb.append("<pRedBCST>").append(strICMSpRedBCST).append("</pRedBCST>");
            }

            sb.append("<vBCST>").append(strICMSvBCST).append("</vBCST>")
                    .append("<pICMSST>").append(strICMSpICMSST).append("</pICMSST>")
                    .append("<vICMSST>").append(strICMSvICMSST).append("</vICMSST>");
        }

        if (Integer.parseInt(strVersaoNT) >= 400) {
            String strICMSvBCFCPST = procurarTagPersistencia("ICMSvBCFCPST", entrada);
            String strICMSpFCPST = procurarTagPersistencia("ICMSpFCPST", entrada);
            String strICMSvFCPST = procurarTagPersistencia("ICMSvFCPST", entrada);

            if (!fnTaVazio(strICMSvBCFCPST) && !fnTaVazio(strICMSpFCPST) && !fnTaVazio(strICMSvFCPST)) {
                sb.append("<vBCFCPST>").append(strICMSvBCFCPST).append("</vBCFCPST>")
                        .append("<pFCPST>").append(strICMSpFCPST).append("</pFCPST>")
                        .append("<vFCPST>").append(strICMSvFCPST).append("</vFCPST>");
            }
        }

        String strICMSpCredSN = procurarTagPersistencia("ICMSpCredSN", entrada);
        String strICMSvCredICMSSN = procurarTagPersistencia("ICMSvCredICMSSN", entrada);

        // pCredSN and vCredICMSSN are written only when both are set, whatever the version.
        if (!fnTaVazio(strICMSpCredSN) && !fnTaVazio(strICMSvCredICMSSN)) {
            sb.append("<pCredSN>").append(strICMSpCredSN).append("</pCredSN>")
                    .append("<vCredICMSSN>").append(strICMSvCredICMSSN).append("</vCredICMSSN>");
        }

        sb.append("</ICMSSN900>");

        return sb.toString();
    }

    // TAG ISSQN
    private String fnTratarISSQN(String[] entrada) {
        // ISSQN is built when the item has no ICMS type. Five values are always written, the
        // optional ones are skipped when blank, and indISS and indIncentivo are always written
        // even when empty.
        StringBuffer sb = new StringBuffer();
        // Campos Obrigatórios
        String strvBC = procurarTagPersistencia("ISSQNvBC", entrada);
        String strVALIQ = procurarTagPersistencia("ISSQNvAliq", entrada);
        String strvISSQN = procurarTagPersistencia("ISSQNvISSQN", entrada);
        String strcMunFG = procurarTagPersistencia("ISSQNcMunFG", entrada);
        String strcListServ = procurarTagPersistencia("ISSQNcListServ", entrada);
        // Campos Opcionais
        String strvDeducao = procurarTagPersistencia("ISSQNvDeducao", entrada);
        String strvOutro = procurarTagPersistencia("ISSQNvOutro", entrada);
        String strvDescIncond = procurarTagPersistencia("ISSQNvDescIncond", entrada);
        String strvDescCond = procurarTagPersistencia("ISSQNvDescCond", entrada);
        String strvISSRet = procurarTagPersistencia("ISSQNvISSRet", entrada);
        String strindISS = procurarTagPersistencia("ISSQNindISS", entrada);
        String strcServico = procurarTagPersistencia("ISSQNcServico", entrada);
        String strcMun = procurarTagPersistencia("ISSQNcMun", entrada);
        String strcPais = procurarTagPersistencia("ISSQNcPais", entrada);
        String strnProcesso = procurarTagPersistencia("ISSQNnProcesso", entrada);
        String strIndIncentivo = procurarTagPersistencia("ISSQNindIncentivo", entrada);

        // vBC, vAliq, vISSQN, cMunFG and cListServ open the element as given, with no emptiness
        // check.
        sb.append("<ISSQN>")
                .append("<vBC>").append(strvBC).append("</vBC>")
                .append("<vAliq>").append(strVALIQ).append("</vAliq>")
                .append("<vISSQN>").append(strvISSQN).append("</vISSQN>")
                .append("<cMunFG>").append(strcMunFG).append("</cMunFG>")
                .append("<cListServ>").append(strcListServ).append("</cListServ>");

        //Tag vdeducao
        if (!fnTaVazio(strvDeducao)) {
            sb.append("<vDeducao>").append(strvDeducao).append("</vDeducao>");
        }
        //Tag vOutro
        if (!fnTaVazio(strvOutro)) {
            sb.append("<vOutro>").append(strvOutro).append("</vOutro>");
        }
        //Tag vDescInc
        if (!fnTaVazio(strvDescIncond)) {
            sb.append("<vDescIncond>").append(strvDescIncond).append("</vDescIncond>");
        }
        //Tag vDescCond
        if (!fnTaVazio(strvDescCond)) {
            sb.append("<vDescCond>").append(strvDescCond).append("</vDescCond>");
        }
        //Tag strIssRet
        if (!fnTaVazio(strvISSRet)) {
            sb.append("<vISSRet>").append(strvISSRet).append("</vISSRet>");
        }
        //Tag indISS
        sb.append("<indISS>").append(strindISS).append("</indISS>");
        //Tag strcServ
        if (!fnTaVazio(strcServico)) {
            sb.append("<cServico>").append(strcServico).append("</cServico>");
        }
        //Tag cMun
        if (!fnTaVazio(strcMun)) {
            sb.append("<cMun>").append(strcMun).append("</cMun>");
        }
        //Tag strcPais
        if (!fnTaVazio(strcPais)) {
            sb.append("<cPais>").append(strcPais).append("</cPais>");
        }
        //Tag nProcesso
        if (!fnTaVazio(strnProcesso)) {
            sb.append("<nProcesso>").append(strnProcesso).append("</nProcesso>");
        }

        //Tag strcIncentivo
        sb.append("<indIncentivo>").append(strIndIncentivo).append("</indIncentivo>");

        sb.append("</ISSQN>");
        return sb.toString();
    }

    // Metodo para julgar qual tag PIS referente ao item atual está sendo
    // processado
    private String fnTratarPIS(String[] entrada) {

        // Esse metodo não retorna "Tag", ele verifica para qual tag do PIS ele
        // deve direcionar o processamento.

        String strTagPIS = "";
        // Dispatch uses exact string matches on pszImpostoPIS. equals is called on the value
        // directly, so the key must be present for every item.
        String strTipoPIS = procurarTagPersistencia("pszImpostoPIS", entrada);

        // Any name other than the five listed yields an empty string, and fnGerarImpostos then
        // leaves PIS out.
        if (strTipoPIS.equals("PISAliq")) {
            strTagPIS = fnGerarPISAliq(entrada);

        } else if (strTipoPIS.equals("PISQtde")) {
            strTagPIS = fnGerarPISQtde(entrada);

        } else if (strTipoPIS.equals("PISNT")) {
            strTagPIS = fnGerarPISNT(entrada);

        } else if (strTipoPIS.equals("PISOutr")) {
            strTagPIS = fnGerarPISOutr(entrada);

        } else if (strTipoPIS.equals("PISSN")) {
            strTagPIS = fnGerarPISSN(entrada);

        } else {
            strTagPIS = "";
        }
        return strTagPIS;
    }

    // TAGS DO PIS
    private String fnGerarPISAliq(String[] pEntrada) {
        // PISAliq always writes CST, vBC, pPIS and vPIS as read.
        StringBuffer sb = new StringBuffer();
        String strCST = procurarTagPersistencia("PISCST", pEntrada);
        String strBC = procurarTagPersistencia("PISvBC", pEntrada);
        String strPPIS = procurarTagPersistencia("PISpPIS", pEntrada);
        String strVPIS = procurarTagPersistencia("PISvPIS", pEntrada);

        sb.append("<PISAliq>")
                .append("<CST>").append(strCST).append("</CST>")
                .append("<vBC>").append(strBC).append("</vBC>")
                .append("<pPIS>").append(strPPIS).append("</pPIS>")
                .append("<vPIS>").append(strVPIS).append("</vPIS>")
                .append("</PISAliq>");
        return sb.toString();
    }

    /**
     * PISQtde always writes CST, qBCProd, vAliqProd and vPIS as read.
     */
    private String fnGerarPISQtde(String[] pEntrada) {
        StringBuffer sb = new StringBuffer();
        String strCST = procurarTagPersistencia("PISCST", pEntrada);
        String strQBC = procurarTagPersistencia("PISqBCProd", pEntrada);
        String strVAliq = procurarTagPersistencia("PISvAliqProd", pEntrada);
        String strvPis = procurarTagPersistencia("PISvPIS", pEntrada);

        sb.append("<PISQtde>")
                .append("<CST>").append(strCST).append("</CST>")
                .append("<qBCProd>").append(strQBC).append("</qBCProd>")
                .append("<vAliqProd>").append(strVAliq).append("</vAliqProd>")
                .append("<vPIS>").append(strvPis).append("</vPIS>")
                .append("</PISQtde>");
        return sb.toString();
    }

    /**
     * PISNT carries only CST.
     */
    private String fnGerarPISNT(String[] pEntrada) {
        StringBuffer sb = new StringBuffer();
        String strCST = procurarTagPersistencia("PISCST", pEntrada);
        sb.append("<PISNT>")
                .append("<CST>").append(strCST).append("</CST>")
                .append("</PISNT>");

        return sb.toString();
    }

    /**
     * PISOutr writes CST, then either the percentage pair or the quantity pair, then vPIS.
     */
    private String fnGerarPISOutr(String[] pEntrada) {
        StringBuffer sb = new StringBuffer();
        String strCST = procurarTagPersistencia("PISCST", pEntrada);
        String strvBC = procurarTagPersistencia("PISvBC", pEntrada);
        String strpPIS = procurarTagPersistencia("PISpPIS", pEntrada);
        String strqBC = procurarTagPersistencia("PISqBCProd", pEntrada);
        String strvAliqProd = procurarTagPersistencia("PISvAliqProd", pEntrada);
        String strvPIS = procurarTagPersistencia("PISvPIS", pEntrada);

        sb.append("<PISOutr>")
                .append("<CST>").append(strCST).append("</CST>");

        // pPIS alone chooses the form. Example: pPIS 1.65 writes vBC and pPIS, while an empty pPIS
        // writes qBCProd and vAliqProd, even if those are empty too. vBC by itself does not decide
        // the form.
        if (!fnTaVazio(strpPIS)) {
            sb.append("<vBC>").append(strvBC).append("</vBC>")
                    .append("<pPIS>").append(strpPIS).append("</pPIS>");
        } else {
            sb.append("<qBCProd>").append(strqBC).append("</qBCProd>")
                    .append("<vAliqProd>").append(strvAliqProd).append("</vAliqProd>");
        }

        sb.append("<vPIS>").append(strvPIS).append("</vPIS>")
                .append("</PISOutr>");

        return sb.toString();
    }

    /**
     * PISST has no CST and is built only when pszImpostoPISST is set, from keys with a PISST
     * prefix.
     */
    private String fnGerarPISST(String[] pEntrada) {
        StringBuffer sb = new StringBuffer();

        String strvBC = procurarTagPersistencia("PISSTvBC", pEntrada);
        String strpPIS = procurarTagPersistencia("PISSTpPIS", pEntrada);
        String strqBC = procurarTagPersistencia("PISSTqBCProd", pEntrada);
        String strvAliqProd = procurarTagPersistencia("PISSTvAliqProd", pEntrada);
        String strvPIS = procurarTagPersistencia("PISSTvPIS", pEntrada);
        sb.append("<PISST>");
        // The same percentage-or-quantity choice as PISOutr, made by PISSTpPIS alone.
        if (!fnTaVazio(strpPIS)) {
            sb.append("<vBC>").append(strvBC).append("</vBC>")
                    .append("<pPIS>").append(strpPIS).append("</pPIS>");
        } else {
            sb.append("<qBCProd>").append(strqBC).append("</qBCProd>")
                    .append("<vAliqProd>").append(strvAliqProd).append("</vAliqProd>");
        }
        sb.append("<vPIS>").append(strvPIS).append("</vPIS>")
                .append("</PISST>");
        return sb.toString();
    }

    /**
     * PISSN carries only CST.
     */
    private String fnGerarPISSN(String[] pEntrada) {
        StringBuffer sb = new StringBuffer();
        String strCST = procurarTagPersistencia("PISCST", pEntrada);

        sb.append("<PISSN>")
                .append("<CST>").append(strCST).append("</CST>")
                .append("</PISSN>");
        return sb.toString();
    }

    // ------------------------------------ TAG PIS

    // ----------------------------------- TAG COFINS
    // Metodo para julgar qual tag COFINS referente ao item atual está sendo
    // processado
    private String fnTratarCOFINS(String[] entrada) {

        // Esse metodo não retorna "Tag", ele verifica para qual tag do COFINS
        // ele deve direcionar o processamento. Mesma lógica usada no PIS.

        String strTagCOFINS;
        // COFINS dispatch mirrors fnTratarPIS, using pszImpostoCOFINS and its own five names.
        String strTipoCOFINS = procurarTagPersistencia("pszImpostoCOFINS", entrada);

        // Matches are exact, and any other name gives an empty string, so COFINS is left out.
        if (strTipoCOFINS.equals("COFINSAliq")) {
            strTagCOFINS = fnGerarCOFINSAliq(entrada);

        } else if (strTipoCOFINS.equals("COFINSQtde")) {
            strTagCOFINS = fnGerarCOFINSQtde(entrada);

        } else if (strTipoCOFINS.equals("COFINSNT")) {
            strTagCOFINS = fnGerarCOFINSNT(entrada);

        } else if (strTipoCOFINS.equals("COFINSOutr")) {
            strTagCOFINS = fnGerarCOFINSOutr(entrada);

        } else if (strTipoCOFINS.equals("COFINSSN")) {
            strTagCOFINS = fnGerarCOFINSSN(entrada);

        } else {
            strTagCOFINS = "";
        }
        return strTagCOFINS;
    }

    // TAGS DO COFINS
    private String fnGerarCOFINSAliq(String[] entrada) {
        // COFINSAliq always writes CST, vBC, pCOFINS and vCOFINS as read.
        StringBuffer sb = new StringBuffer();

        String strCST = procurarTagPersistencia("COFINSCST", entrada);
        String strvBC = procurarTagPersistencia("COFINSvBC", entrada);
        String strpCofins = procurarTagPersistencia("COFINSpCOFINS", entrada);
        String strVCofins = procurarTagPersistencia("COFINSvCOFINS", entrada);

        sb.append("<COFINSAliq>")
                .append("<CST>").append(strCST).append("</CST>")
                .append("<vBC>").append(strvBC).append("</vBC>")
                .append("<pCOFINS>").append(strpCofins).append("</pCOFINS>")
                .append("<vCOFINS>").append(strVCofins).append("</vCOFINS>")
                .append("</COFINSAliq>");

        return sb.toString();
    }

    private String fnGerarCOFINSQtde(String[] entrada) {
        StringBuffer sb = new StringBuffer();

        String strCST = procurarTagPersistencia("COFINSCST", entrada);
        String strqBC = procurarTagPersistencia("COFINSqBCProd", entrada);
        String strvAliqProd = procurarTagPersistencia("COFINSvAliqProd", entrada);
        String strvCofins = procurarTagPersistencia("COFINSvCOFINS", entrada);

        sb.append("<COFINSQtde>")
                .append("<CST>").append(strCST).append("</CST>")
                .append("<qBCProd>").append(strqBC).append("</qBCProd>")
                .append("<vAliqProd>").append(strvAliqProd).append("</vAliqProd>")
                .append("<vCOFINS>").append(strvCofins).append("</vCOFINS>")
                .append("</COFINSQtde>");

        return sb.toString();
    }

    private String fnGerarCOFINSNT(String[] entrada) {
        StringBuffer sb = new StringBuffer();

        String strCST = procurarTagPersistencia("COFINSCST", entrada);

        sb.append("<COFINSNT>")
                .append("<CST>").append(strCST).append("</CST>")
                .append("</COFINSNT>");

        return sb.toString();
    }

    /**
     * COFINSOutr follows the PISOutr layout with COFINS keys.
     */
    private String fnGerarCOFINSOutr(String[] entrada) {
        StringBuffer sb = new StringBuffer();

        String strCST = procurarTagPersistencia("COFINSCST", entrada);
        String strvBC = procurarTagPersistencia("COFINSvBC", entrada);
        String strpCofins = procurarTagPersistencia("COFINSpCOFINS", entrada);
        String strQBCProd = procurarTagPersistencia("COFINSqBCProd", entrada);
        String strvAliqProd = procurarTagPersistencia("COFINSvAliqProd", entrada);
        String strVCofins = procurarTagPersistencia("COFINSvCOFINS", entrada);

        sb.append("<COFINSOutr>")
                .append("<CST>").append(strCST).append("</CST>");
        // pCOFINS alone chooses the form: a set pCOFINS writes vBC and pCOFINS, and otherwise
        // qBCProd and vAliqProd are written.
        if (!fnTaVazio(strpCofins)) {
            sb.append("<vBC>").append(strvBC).append("</vBC>")
                    .append("<pCOFINS>").append(strpCofins).append("</pCOFINS>");
        } else {
            sb.append("<qBCProd>").append(strQBCProd).append("</qBCProd>")
                    .append("<vAliqProd>").append(strvAliqProd).append("</vAliqProd>");
        }
        sb.append("<vCOFINS>").append(strVCofins).append("</vCOFINS>")
                .append("</COFINSOutr>");

        return sb.toString();
    }

    /**
     * COFINSST has no CST and is built only when pszImpostoCOFINSST is set.
     */
    private String fnGerarCOFINSST(String[] entrada) {
        StringBuffer sb = new StringBuffer();
        String strvBC = procurarTagPersistencia("COFINSSTvBC", entrada);
        String strpCofins = procurarTagPersistencia("COFINSSTpCOFINS", entrada);
        String strqBC = procurarTagPersistencia("COFINSSTqBCProd", entrada);
        String strvAliqProd = procurarTagPersistencia("COFINSSTvAliqProd", entrada);
        String strvCofins = procurarTagPersistencia("COFINSSTvCOFINS", entrada);

        sb.append("<COFINSST>");
        // The choice depends on COFINSSTpCOFINS alone, as in PISST.
        if (!fnTaVazio(strpCofins)) {
            sb.append("<vBC>").append(strvBC).append("</vBC>")
                    .append("<pCOFINS>").append(strpCofins).append("</pCOFINS>");
        } else {
            sb.append("<qBCProd>").append(strqBC).append("</qBCProd>")
                    .append("<vAliqProd>").append(strvAliqProd).append("</vAliqProd>");
        }
        sb.append("<vCOFINS>").append(strvCofins).append("</vCOFINS>")
                .append("</COFINSST>");
        return sb.toString();
    }

    /**
     * COFINSSN carries only CST.
     */
    private String fnGerarCOFINSSN(String[] entrada) {
        StringBuffer sb = new StringBuffer();

        String strCST = procurarTagPersistencia("COFINSCST", entrada);

        sb.append("<COFINSSN>")
                .append("<CST>").append(strCST).append("</CST>")
                .append("</COFINSSN>");

        return sb.toString();
    }

    // -------------------------------------TAGS DO COFINS

    // Tag Total ----------------------------
    public String fnGerarTotal(String[] entrada, Context context) {
        // Builds total with ICMSTot and, when dCompet is set, ISSQNtot. From version 400 it also
        // stores the FCP totals that fnGerarEncerramento prints later.
        String strVersaoNT = pesquisarValor("CONFIGURACAO\\NT\\VersaoNT", 1, context);
        String strvBC = procurarTagPersistencia("ICMSTotvBC", entrada);
        String strvICMS = procurarTagPersistencia("ICMSTotvICMS", entrada);
        String strvICMSDeson = procurarTagPersistencia("ICMSTotvICMSDeson", entrada);
        String strvBCSTICMS = procurarTagPersistencia("ICMSTotvBCST", entrada);
        String strvST = procurarTagPersistencia("ICMSTotvST", entrada);
        String strvPro = procurarTagPersistencia("ICMSTotvProd", entrada);
        String strvFrete = procurarTagPersistencia("ICMSTotvFrete", entrada);
        String strvSeg = procurarTagPersistencia("ICMSTotvSeg", entrada);
        String strvDesc = procurarTagPersistencia("ICMSTotvDesc", entrada);
        String strvII = procurarTagPersistencia("ICMSTotvII", entrada);
        String strvIPI = procurarTagPersistencia("ICMSTotvIPI", entrada);
        String strvPIS = procurarTagPersistencia("ICMSTotvPIS", entrada);
        String strvCOFINS = procurarTagPersistencia("ICMSTotvCOFINS", entrada);
        String strvOutro = procurarTagPersistencia("ICMSTotvOutro", entrada);
        String strvNF = procurarTagPersistencia("ICMSTotvNF", entrada);
        // ICMSTotvTotTrib is parsed as a number below, so it must hold numeric text even when it
        // is zero.
        String strvTotTrib = procurarTagPersistencia("ICMSTotvTotTrib", entrada);

        String strIssqnServ = procurarTagPersistencia("ISSQNTotvServ", entrada);
        String strIssqnBC = procurarTagPersistencia("ISSQNTotvBC", entrada);
        String strIssqnISS = procurarTagPersistencia("ISSQNTotvISS", entrada);
        String strIssqnPIS = procurarTagPersistencia("ISSQNTotvPIS", entrada);
        String strIssqnCOFINS = procurarTagPersistencia("ISSQNTotvCOFINS", entrada);
        String strDCompet = procurarTagPersistencia("ISSQNTotdCompet", entrada);

        String strIssqnVDedu = procurarTagPersistencia("ISSQNTotvDeducao", entrada);
        String strIssqnOutro = procurarTagPersistencia("ISSQNTotvOutro", entrada);
        String strIssqnDesIn = procurarTagPersistencia("ISSQNTotvDescIncond", entrada);
        String strIssqnDesCo = procurarTagPersistencia("ISSQNTotvDescCond", entrada);

        String strIssqnVissRe = procurarTagPersistencia("ISSQNTotvISSRet", entrada);
        String strcRegTrib = procurarTagPersistencia("ISSQNTotcRegTrib", entrada);

        StringBuffer sb = new StringBuffer();

        // vBC, vICMS and vICMSDeson are always written, even when empty.
        sb.append("<total>")
                .append("<ICMSTot>")
                .append("<vBC>").append(strvBC).append("</vBC>")
                .append("<vICMS>").append(strvICMS).append("</vICMS>")
                .append("<vICMSDeson>").append(strvICMSDeson).append("</vICMSDeson>");

        // From 400 vFCP is always written, but it is stored for the closing text only when it
        // differs from "0.00".
        if (Integer.parseInt(strVersaoNT) >= 400) {
            String strICMSTotvFCP = procurarTagPersistencia("ICMSTotvFCP", entrada);
            sb.append("<vFCP>").append(strICMSTotvFCP).append("</vFCP>");
            // The test is a plain string comparison, so only the exact text "0.00" is skipped.
            // Example: "1.50" is stored, and so are "0" or "0.0". When the test skips the value,
            // the field keeps whatever it held before.
            if (!strICMSTotvFCP.equals("0.00")) {
                setTotalFCP(strICMSTotvFCP);
            }
        }
        sb.append("<vBCST>").append(strvBCSTICMS).append("</vBCST>")
                .append("<vST>").append(strvST).append("</vST>");


        // vFCPST and vFCPSTRet are both written from 400, but only vFCPST is stored for the
        // closing text.
        if (Integer.parseInt(strVersaoNT) >= 400) {
            String strICMSTotvFCPST = procurarTagPersistencia("ICMSTotvFCPST", entrada);
            String strICMSTotvFCPSTRet = procurarTagPersistencia("ICMSTotvFCPSTRet", entrada);
            sb.append("<vFCPST>").append(strICMSTotvFCPST).append("</vFCPST>")
                    .append("<vFCPSTRet>").append(strICMSTotvFCPSTRet).append("</vFCPSTRet>");
            // The same exact-text rule applies: "0.00" is not stored, any other text is.
            if (!strICMSTotvFCPST.equals("0.00")) {
                setTotalFCPST(strICMSTotvFCPST);
            }
        }
        sb.append("<vProd>").append(strvPro).append("</vProd>")
                .append("<vFrete>").append(strvFrete).append("</vFrete>")
                .append("<vSeg>").append(strvSeg).append("</vSeg>")
                .append("<vDesc>").append(strvDesc).append("</vDesc>")
                .append("<vII>").append(strvII).append("</vII>")
                .append("<vIPI>").append(strvIPI).append("</vIPI>");
        // vIPIDevol exists only from version 400 and sits between vIPI and vPIS.
        if (Integer.parseInt(strVersaoNT) >= 400) {
            String strvIPIDevol = procurarTagPersistencia("ICMSTotvIPIDevol", entrada);
            sb.append("<vIPIDevol>").append(strvIPIDevol).append("</vIPIDevol>");
        }

        sb.append("<vPIS>").append(strvPIS).append("</vPIS>")
                .append("<vCOFINS>").append(strvCOFINS).append("</vCOFINS>")
                .append("<vOutro>").append(strvOutro).append("</vOutro>")
                .append("<vNF>").append(strvNF).append("</vNF>");

        // vTotTrib appears only when its numeric value is above zero. Example: 0.00 leaves it out
        // and 12.34 writes it. Double.valueOf throws NumberFormatException for non-numeric text.
        if (Double.valueOf(strvTotTrib) > 0) {
            sb.append("<vTotTrib>").append(strvTotTrib).append("</vTotTrib>");
        }

        sb.append("</ICMSTot>");

        // Se houver campo DCOMPET ele significa que os campos ISSQN devem ser
        // totalizados dentro das TAGS ISSQN
        if (!fnTaVazio(strDCompet)) {

            // vServ, vBC and vISS are always written. Each later value is parsed with
            // Double.valueOf and written only when above zero, so every one of them must parse as
            // a number even if it ends up not written.
            sb.append("<ISSQNtot>")
                    .append("<vServ>").append(strIssqnServ).append("</vServ>")
                    .append("<vBC>").append(strIssqnBC).append("</vBC>")
                    .append("<vISS>").append(strIssqnISS).append("</vISS>");

            // Example: ISSQNTotvPIS 0.00 is left out and 1.20 is written. The same
            // greater-than-zero test applies to each optional ISSQN total below.
            if (Double.valueOf(strIssqnPIS) > 0) {
                sb.append("<vPIS>").append(strIssqnPIS).append("</vPIS>");
            }

            if (Double.valueOf(strIssqnCOFINS) > 0) {
                sb.append("<vCOFINS>").append(strIssqnCOFINS).append("</vCOFINS>");
            }

            sb.append("<dCompet>").append(strDCompet).append("</dCompet>");

            if (Double.valueOf(strIssqnVDedu) > 0) {
                sb.append("<vDeducao>").append(strIssqnVDedu).append("</vDeducao>");
            }

            if (Double.valueOf(strIssqnOutro) > 0) {
                sb.append("<vOutro>").append(strIssqnOutro).append("</vOutro>");
            }

            if (Double.valueOf(strIssqnDesIn) > 0) {
                sb.append("<vDescIncond>").append(strIssqnDesIn).append("</vDescIncond>");
            }

            if (Double.valueOf(strIssqnDesCo) > 0) {
                sb.append("<vDescCond>").append(strIssqnDesCo).append("</vDescCond>");
            }

            if (Double.valueOf(strIssqnVissRe) > 0) {
                sb.append("<vISSRet>").append(strIssqnVissRe).append("</vISSRet>");
            }

            // cRegTrib is also compared as a number. Example: 0 leaves it out and 5 writes it.
            if (Double.valueOf(strcRegTrib) > 0) {
                sb.append("<cRegTrib>").append(strcRegTrib).append("</cRegTrib>");
            }

            sb.append("</ISSQNtot>");

        }

        sb.append("</total>");
        return sb.toString();
    }

    // Tag Transp
    public String fnGerarTransp(String[] entrada, Context context) {
        // The carrier block depends on five entrada values. When all of them are blank it holds
        // only modFrete.
        String strCpfCnpj = procurarTagPersistencia("pszCPF_CNPJ", entrada);
        String strName = procurarTagPersistencia("pszNome", entrada); // Relacionado com raz social.
        procurarTagPersistencia("pszIE", entrada);
        String strEndereco = procurarTagPersistencia("pszEndereco", entrada);
        String strxMun = procurarTagPersistencia("pszMunicipio", entrada);
        String strUf = procurarTagPersistencia("pszUF", entrada);
        // The configured modFrete is used only when some carrier value is given. Otherwise the
        // literal 9 is written.
        String strModFrete = pesquisarValor("TRANSP\\modFrete", 1, context);

        // Only hyphens are removed. Example: "1234567890-1" becomes "12345678901", which has 11
        // characters and is written as CPF. Dots or slashes stay and change the length. contains
        // is called on the value directly, so it must not be null.
        if (strCpfCnpj.contains("-")) {
            strCpfCnpj = strCpfCnpj.replace("-", "");
        }

        StringBuffer sb = new StringBuffer();
        // All five of document, name, address, city and state must be blank for the short form.
        if (fnTaVazio(strCpfCnpj) && fnTaVazio(strName) && fnTaVazio(strEndereco) && fnTaVazio(strxMun) && fnTaVazio(strUf)) {
            sb.append("<transp>")
                    .append("<modFrete>").append("9").append("</modFrete>")
                    .append("</transp>");
        } else {
            // Once any carrier value is given, transporta is always written, and its document must
            // pass the length check below.
            sb.append("<transp>")
                    .append("<modFrete>").append(strModFrete).append("</modFrete>")
                    .append("<transporta>");

            // Once any carrier field is filled, the document must be 11 or 14 characters long. Any
            // other length, blank included, throws TelleviaException.
            if (strCpfCnpj.length() == 11) {
                sb.append("<CPF>").append(strCpfCnpj).append("</CPF>");
            } else if (strCpfCnpj.length() == 14) {
                sb.append("<CNPJ>").append(strCpfCnpj).append("</CNPJ>");
            } else {
                throw new TelleviaException("Valor de CPF/CNPJ do transportador fora da especificacao");
            }

            // Name, address, city and state are escaped and always written, even when empty.
            sb.append("<xNome>").append(escaparXml(strName)).append("</xNome>")
                    .append("<xEnder>").append(escaparXml(strEndereco)).append("</xEnder>")
                    .append("<xMun>").append(escaparXml(strxMun)).append("</xMun>")
                    .append("<UF>").append(escaparXml(strUf)).append("</UF>")
                    .append("</transporta>")
                    .append("</transp>");

        }

        return sb.toString();
    }

    // Tag Payment (Pag) - ESSA TAG NUNCA ESTÁ SEM VALORES POIS EH UMA TAGS
    // OBRIGATÓRIA.
    // PAY: Duas possibilidades "pszFormaPgto" ou "pszTipoCartao"
    public String fnGerarPag(String[] entrada, Context context) {
        // The payment element comes in two shapes, chosen by the size of entrada, and each shape
        // has an older and a newer layout chosen by VersaoNT.
        String strVersaoNT = pesquisarValor("CONFIGURACAO\\NT\\VersaoNT", 1, context);
        StringBuffer sb = new StringBuffer();
        // An entrada of length 3 or 4 is a plain payment keyed by pszFormaPgto and pszValor. Any
        // other length is read as a card payment keyed by pszTipoCartao and pszValorPgto.
        if ((entrada.length == 3) || (entrada.length == 4)) {

            String strFormaPgto = procurarTagPersistencia("pszFormaPgto", entrada);
            //Tag Descricao
            String strDescricao = procurarTagPersistencia("pszDescricao", entrada);

            String strValor = procurarTagPersistencia("pszValor", entrada);

            // From 400, the payment goes inside detPag. Below 400, only bare tPag and vPag are
            // written, with no wrapper and no change.
            if (Integer.parseInt(strVersaoNT) >= 400) {
                sb.append("<detPag>")
                        .append("<tPag>").append(strFormaPgto).append("</tPag>");

                // For tPag 99 the description is split on semicolons, and the second part becomes
                // xPag. Example: "99;Vale refeicao" gives xPag "Vale refeicao", while "Vale" or
                // "99;" give no xPag, because split drops trailing empty parts.
                if (strFormaPgto.equals("99")) {
                    String[] formapagamento = strDescricao.split(";");
                    if (formapagamento.length > 1) {
                        sb.append("<xPag>").append(escaparXml(formapagamento[1])).append("</xPag>");
                    }
                }
                sb.append("<vPag>").append(strValor).append("</vPag>")
                        .append("</detPag>");
                //Troco, quando informado
                String strTroco = procurarTagPersistencia("pszTroco", entrada);
                // vTroco is written after the closing detPag, not inside it.
                if (!fnTaVazio(strTroco)) {
                    sb.append("<vTroco>").append(strTroco).append("</vTroco>");
                }
            } else {
                // Below 400 the plain form carries no change and no description.
                sb.append("<tPag>").append(strFormaPgto).append("</tPag>")
                        .append("<vPag>").append(strValor).append("</vPag>");

            }

        } else {
            // The card form reads its payment type and value from different keys than the plain
            // form, along with the card details.
            String strTipoCartao = procurarTagPersistencia("pszTipoCartao", entrada);
            String strValorPag = procurarTagPersistencia("pszValorPgto", entrada);

            String strTpIntegra = procurarTagPersistencia("pszTipoIntegracao", entrada);
            String strCNPJ = procurarTagPersistencia("pszCNPJCred", entrada);
            String strTBand = procurarTagPersistencia("pszCodBandeira", entrada);
            String strCAut = procurarTagPersistencia("pszAutorizacao", entrada);
            String strDescricao = procurarTagPersistencia("pszDescricao", entrada);
            // From 400, card is always written, and tpIntegra is always present inside it, even
            // when empty. CNPJ, tBand and cAut are optional.
            if (Integer.parseInt(strVersaoNT) >= 400) {
                sb.append("<detPag>")
                        .append("<tPag>").append(strTipoCartao).append("</tPag>");

                // The same semicolon rule for xPag applies to card payments of type 99.
                if (strTipoCartao.equals("99")) {
                    String[] formapagamento = strDescricao.split(";");
                    if (formapagamento.length > 1) {
                        sb.append("<xPag>").append(escaparXml(formapagamento[1])).append("</xPag>");
                    }
                }
                sb.append("<vPag>").append(strValorPag).append("</vPag>")
                        .append("<card>")
                        .append("<tpIntegra>").append(strTpIntegra).append("</tpIntegra>");

                // The card elements keep the order tpIntegra, CNPJ, tBand, cAut.
                if (!fnTaVazio(strCNPJ))
                    sb.append("<CNPJ>").append(strCNPJ).append("</CNPJ>");

                if (!fnTaVazio(strTBand)) {
                    sb.append("<tBand>").append(strTBand).append("</tBand>");
                }
                if (!(fnTaVazio(strCAut))) {
                    sb.append("<cAut>").append(strCAut).append("</cAut>");
                }
                sb.append("</card>")
                        .append("</detPag>");
                String strTroco = procurarTagPersistencia("pszTroco", entrada);
                if (!fnTaVazio(strTroco)) {
                    sb.append("<vTroco>").append(strTroco).append("</vTroco>");
                }
            } else {
                // Below 400, card is written only when at least one of tpIntegra, CNPJ, tBand or
                // cAut is set, and inside it each of the four is optional.
                sb.append("<tPag>").append(strTipoCartao).append("</tPag>")
                        .append("<vPag>").append(strValorPag).append("</vPag>");

                // Example: only pszCodBandeira set gives <card><tBand>…</tBand></card>, while all
                // four blank give no card element.
                if (!(fnTaVazio(strTpIntegra)) || !(fnTaVazio(strCNPJ)) || !(fnTaVazio(strTBand)) || !(fnTaVazio(strCAut))) {
                    sb.append("<card>");

                    if (!fnTaVazio(strTpIntegra)) {
                        sb.append("<tpIntegra>").append(strTpIntegra).append("</tpIntegra>");
                    }

                    if (!fnTaVazio(strCNPJ))
                        sb.append("<CNPJ>").append(strCNPJ).append("</CNPJ>");

                    if (!fnTaVazio(strTBand)) {
                        sb.append("<tBand>").append(strTBand).append("</tBand>");
                    }
                    if (!(fnTaVazio(strCAut))) {
                        sb.append("<cAut>").append(strCAut).append("</cAut>");
                    }
                    sb.append("</card>");
                }
            }
        }
        return sb.toString();
    }

    // Tag Encerramento (infAdic) ---------------------------------------
    public String fnGerarEncerramento(String[] entrada, Context context) {
        // Builds infAdic from entrada and from the FCP totals stored by fnGerarTotal, then clears
        // those totals.
        StringBuffer sb = new StringBuffer();
        // strInfFCP collects the FCP text, and it stays empty below version 400 or when no total
        // was stored.
        String strInfFCP = "";
        String strVersaoNT = pesquisarValor("CONFIGURACAO\\NT\\VersaoNT", 1, context);
        // An entrada of length 1 is the short form that reads only pszInfoAdic. Any other length
        // also reads pszInfoFisco.
        if (entrada.length == 1) {
            String strInfAdicional = procurarTagPersistencia("pszInfoAdic", entrada);

            // Example: stored vFCP 1.50 and vFCPST 0.30 give "vFCP: 1.50 vFCPST: 0.30". With only
            // vFCPST stored, the leading space is removed by the trim further down.
            if (Integer.parseInt(strVersaoNT) >= 400) {
                //vFCP:
                String strvFCP = getTotalFCP();
                if (!fnTaVazio(strvFCP)) {
                    strInfFCP = "vFCP: " + strvFCP;
                }
                //vFCPST:
                String strvFCPST = getTotalFCPST();
                if (!fnTaVazio(strvFCPST)) {
                    strInfFCP += " vFCPST: " + strvFCPST;
                }
            }

            // In the short form the FCP text appears only when pszInfoAdic is set. Without
            // additional info, no infAdic is written even if FCP totals exist.
            if (!fnTaVazio(strInfAdicional)) {
                sb.append("<infAdic>");
                {
                    String strInf = strInfFCP.trim();
                    if (!fnTaVazio(strInf)) {
                        sb.append("<infAdFisco>").append(strInf).append("</infAdFisco>");
                    }
                    sb.append("<infCpl>").append(escaparXml(strInfAdicional)).append("</infCpl>");
                }
                sb.append("</infAdic>");
            }
        } else {
            // The long form can write infAdic with fiscal text, complementary text, or both.
            String strInAd = procurarTagPersistencia("pszInfoAdic", entrada);
            String strInFisc = procurarTagPersistencia("pszInfoFisco", entrada);

            // infAdic is written when either text is set. The FCP totals go into infAdFisco only
            // when pszInfoFisco is set.
            if (!fnTaVazio(strInAd) || !fnTaVazio(strInFisc)) {
                sb.append("<infAdic>");
                {
                    if (!fnTaVazio(strInFisc)) {
                        // The escaped fiscal text comes first, and the FCP text is appended after
                        // it without escaping. Example: pszInfoFisco ABC with stored vFCP 1.50
                        // gives <infAdFisco>ABC; vFCP: 1.50</infAdFisco>.
                        sb.append("<infAdFisco>").append(escaparXml(strInFisc));
                        {
                            if (Integer.parseInt(strVersaoNT) >= 400) {
                                //vFCP:
                                String strvFCP = getTotalFCP();
                                if (!fnTaVazio(strvFCP)) {
                                    // In this form the FCP text starts with "; ", so it reads as a
                                    // continuation of the fiscal text.
                                    strInfFCP = "; vFCP: " + strvFCP;
                                }
                                //vFCPST:
                                String strvFCPST = getTotalFCPST();
                                if (!fnTaVazio(strvFCPST)) {
                                    strInfFCP += " vFCPST: " + strvFCPST;
                                }
                            }

                            {
                                // trim removes only surrounding spaces, so the leading "; " stays
                                // when vFCP is present. With only vFCPST stored, the text starts
                                // at "vFCPST:" and follows the fiscal text directly.
                                String strInf = strInfFCP.trim();
                                if (!fnTaVazio(strInf)) {
                                    sb.append(strInf);
                                }
                            }
                        }
                        sb.append("</infAdFisco>");
                    }

                    // infCpl always follows infAdFisco inside infAdic.
                    if (!fnTaVazio(strInAd)) {
                        sb.append("<infCpl>").append(escaparXml(strInAd)).append("</infCpl>");
                    }
                }
                sb.append("</infAdic>");
            }
        }

        //Zerando o valor guardado da TAG infFCP:
        setTotalFCP(null);
        // Both stored totals are cleared on every call, whichever branch ran and whether or not
        // infAdic was written. FCP text from one document therefore cannot reach the next one
        // unless fnGerarTotal stores it again.
        setTotalFCPST(null);

        return sb.toString();
    }

    // Tag infRespTec
    public String fnGerarInfRespTec(Context context) {
        // Builds infRespTec entirely from configuration, adding the idCSRT and hashCSRT pair when
        // both CSRT keys are set.
        StringBuffer sb = new StringBuffer();

        // CNPJ, xContato, email and Fone are all required for the block to exist.
        String strCNPJ = pesquisarValor("infRespTec\\CNPJ", 1, context);
        String strxContato = pesquisarValor("infRespTec\\xContato", 1, context);
        String strEmail = pesquisarValor("infRespTec\\email", 1, context);
        String strFone = pesquisarValor("infRespTec\\Fone", 1, context);
        String stridCSRT = pesquisarValor("infRespTec\\idCSRT", 1, context);
        String strCSRT = pesquisarValor("infRespTec\\CSRT", 1, context);

        // If any of the four required values is blank, the empty branch leaves the result empty,
        // with no infRespTec at all.
        if (fnTaVazio(strCNPJ) || fnTaVazio(strxContato) || fnTaVazio(strEmail) || fnTaVazio(strFone)) {

        } else {
            sb.append("<infRespTec>")
                    .append("<CNPJ>").append(strCNPJ).append("</CNPJ>")
                    .append("<xContato>").append(strxContato).append("</xContato>")
                    .append("<email>").append(strEmail).append("</email>")
                    .append("<fone>").append(strFone).append("</fone>");

            //hashCSRT
            // Não tiver ambos ele não deve mandar as tags.
            if (!fnTaVazio(stridCSRT) && !(fnTaVazio(strCSRT))) {
                // valHashCsrt is filled only by the digest below and is used only inside this
                // branch.
                String valHashCsrt = "";

                // The hash input is the CSRT followed directly by the NFCE\ChaveAcesso value, with
                // no separator. The concatenation is stored back into strCSRT, so the raw CSRT is
                // not used again after this line.
                strCSRT += pesquisarValor("NFCE\\ChaveAcesso", 1, context);

                try {
                    MessageDigest mensagem_digest = MessageDigest.getInstance("SHA-1");
                    // getBytes() with no argument encodes with the platform's default charset.
                    // SHA-1 produces a 20-byte digest, which Base64 turns into a 28-character
                    // hashCSRT.
                    mensagem_digest.update(strCSRT.getBytes());
                    valHashCsrt = Base64.encode(mensagem_digest.digest());
                } catch (NoSuchAlgorithmException e) {
                    // Every Java platform must provide SHA-1, so this branch only maps the checked
                    // exception to TelleviaException -1.
                    throw new TelleviaException(-1, "Erro encontrado: Erro ao gerar hash do CSRT");
                }

                // idCSRT is written as configured, followed by the computed hash, just before
                // infRespTec closes.
                sb.append("<idCSRT>").append(stridCSRT).append("</idCSRT>")
                        .append("<hashCSRT>").append(valHashCsrt).append("</hashCSRT>");
            }
            sb.append("</infRespTec>");
        }
        return sb.toString();
    }
}
