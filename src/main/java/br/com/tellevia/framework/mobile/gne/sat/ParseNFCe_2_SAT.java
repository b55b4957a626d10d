/*
 * Converts an NFC-e XML string into the input XML for a SAT device, working mostly by plain text
 * searches rather than a parser. parseNFCe2Sat calls the faz* steps in a fixed order, and each
 * appends top-level fragments to one shared StringBuffer: dest/entrega, one det per item, total,
 * pgto and optional infAdic. adicionaTags then wraps those fragments in a CFe root, parses them
 * with JDOM, adds ide and emit groups filled from configuration values, moves the fragments under
 * infCFe, and serialises the result. The flattened string is written to EnvioSAT.xml and returned.
 * Every field lookup goes through getValorFromXML, which walks a slash-separated tag path by
 * substring cuts. fazCabecalho also stores the buyer's CPF or CNPJ under the configuration key
 * CONFIGURACAO\CPF as a side effect.
 */
package br.com.tellevia.framework.mobile.gne.sat;

import android.content.Context;

import br.com.tellevia.framework.mobile.exception.TelleviaException;
import br.com.tellevia.framework.mobile.exception.TelleviaSatException;
import br.com.tellevia.framework.mobile.gne.Utils;

import java.io.StringReader;
import java.util.ArrayList;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.XMLOutputter;

public class ParseNFCe_2_SAT {

    /**
     * The order of the five faz* calls fixes the order of the children of infCFe, because
     * adicionaTags moves them across in document order after ide and emit. A missing det, total or
     * pag raises TelleviaSatException with code -120, while a missing required field inside a
     * block surfaces as TelleviaException from getValorFromXML.
     */
    public static String parseNFCe2Sat(String xml, Context context) throws TelleviaSatException {

        // Holds sibling fragments with no common root, so the buffer is not well-formed XML until
        // adicionaTags wraps it.
        StringBuffer sat = new StringBuffer();

        //Pega o CPF/CNPJ (Opcional) <dest />
        fazCabecalho(xml, sat, context);

        //Pega os produtos <det />
        fazItens(xml, sat, context);

        //Total <total />
        fazTotal(xml, sat);

        //Pagamento <pag />
        fazPagamento(xml, sat);

        //Encerramento <infAdic />
        fazEncerramento(xml, sat);

        //Gera o XML
        String xmlFormatado = adicionaTags(sat.toString(), context).replace("<?xml version=\"1.0\" encoding=\"UTF-8\"?>", "").replace("\n", "").replace("\r", "").replace("\"", "'");

        // The file is deleted before it is generated, so it only ever holds the latest conversion.
        // That output has no XML declaration, no line breaks, and single quotes in place of double
        // quotes.
        Utils.apagarArquivo("EnvioSAT.xml", context);

        Utils.gerarArquivo(xmlFormatado, "EnvioSAT.xml", context);

        return xmlFormatado;
    }

    /**
     * Any failure here, such as a malformed fragment or a failing configuration lookup, is
     * rethrown as TelleviaException with code -1 and only the original message.
     */
    private static String adicionaTags(String xml, Context context) {
        try {

            SAXBuilder builder = new SAXBuilder();

            // The faz* output is a list of top-level elements, and wrapping it in CFe gives
            // SAXBuilder the single root element it needs to parse.
            xml = "<CFe>" + xml + "</CFe>";

            // build xml document
            Document xmlDocument = builder.build(new StringReader(xml));
            Element root = xmlDocument.getRootElement();

            // Instancia os nos
            Element infCFe = new Element("infCFe");
            // Index 0 places infCFe ahead of the parsed fragments, which are still direct children
            // of CFe at this point and are moved inside it below.
            root.addContent(0, infCFe);
            infCFe.setAttribute("versaoDadosEnt", Utils.pesquisarValor("CONFIGURACAO\\VersaoDadosEnt", 2, context));
            //Tag IDE
            Element ide = new Element("ide");
            // The ide and emit children are attached empty to fix their order, and their text is
            // filled in after the fragments have been moved.
            Element ideCNPJ = new Element("CNPJ");
            Element ideSignAC = new Element("signAC");
            Element ideNumeroCaixa = new Element("numeroCaixa");

            //Tag EMIT
            Element emit = new Element("emit");
            Element emitCNPJ = new Element("CNPJ");
            Element emitIE = new Element("IE");
            Element emitIM = new Element("IM");
            Element emitcRegTribISSQN = new Element("cRegTribISSQN");
            Element emitIndRatISSQN = new Element("indRatISSQN");

            //Pega valor do emit IM
            String emitImValor = Utils.pesquisarValor("EMIT\\IM", 2, context);

            infCFe.addContent(ide);

            ide.addContent(ideCNPJ);
            ide.addContent(ideSignAC);
            ide.addContent(ideNumeroCaixa);

            infCFe.addContent(emit);

            emit.addContent(emitCNPJ);
            emit.addContent(emitIE);

            // An empty IM configuration value leaves emitIM detached; the later setText on it then
            // never reaches the output.
            if (!emitImValor.equals(""))
                emit.addContent(emitIM);

            emit.addContent(emitcRegTribISSQN);
            emit.addContent(emitIndRatISSQN);

            // The elements to move are copied into a separate list first, because removing them
            // from the root's live child list while iterating that same list would disturb the
            // loop.
            ArrayList<Element> list = new ArrayList<Element>();

            for (Element element : root.getChildren()) {

                if (!element.getName().equals("infCFe")) {
                    list.add(element);
                }
            }

            // Moving them in list order keeps the fragments in the order they were appended: dest,
            // optional entrega, the det items, total, pgto and optional infAdic, all after ide and
            // emit.
            for (Element element : list) {
                root.removeContent(element);
                infCFe.addContent(element);
            }

            // Alterar valores


            ideCNPJ.setText(Utils.pesquisarValor("IDENTIFICACAO_CFE\\CNPJ", 2, context));
            ideSignAC.setText(Utils.pesquisarValor("IDENTIFICACAO_CFE\\signAC", 2, context));
            ideNumeroCaixa.setText(Utils.pesquisarValor("IDENTIFICACAO_CFE\\numeroCaixa", 2, context));

            //Tag EMIT
            emitCNPJ.setText(Utils.pesquisarValor("EMIT\\CNPJ", 2, context));
            emitIE.setText(Utils.pesquisarValor("EMIT\\IE", 2, context));
            emitIM.setText(emitImValor);
            emitcRegTribISSQN.setText(Utils.pesquisarValor("EMIT\\cRegTribISSQN", 2, context));
            emitIndRatISSQN.setText(Utils.pesquisarValor("EMIT\\indRatISSQN", 2, context));

            // XMLOutputter's output starts with the UTF-8 declaration and contains line breaks;
            // parseNFCe2Sat strips both from the returned string.
            XMLOutputter outputter = new XMLOutputter();
            return outputter.outputString(xmlDocument);
        } catch (Exception ex) {
            throw new TelleviaException(-1, ex.getMessage());
        }
    }

    /**
     * Reads the content between the first "<dest>" and the first "</dest>" and emits a dest
     * element holding CPF, or else CNPJ, and xNome when present. If enderDest is present, an
     * entrega block is added after it. When either marker is missing, it emits an empty dest and
     * stores "NAO INFORMADO" in the configuration. If dest has neither CPF nor CNPJ, the stored
     * value is left untouched.
     */
    private static void fazCabecalho(String xml, StringBuffer sat, Context context) throws TelleviaSatException {
        String xmldest = "";

        // The search matches "<dest>" exactly, so a dest start tag carrying attributes is not
        // found and takes the empty-dest branch.
        int PosIniMarca = xml.indexOf("<dest>");
        int PosFimMarca = xml.indexOf("</dest>");

        if (PosIniMarca != -1 && PosFimMarca != -1) {

            // The cut skips the six characters of "<dest>": if "<dest>" sits at index 100, the
            // content starts at 106.
            PosIniMarca += 6;//tamanho da tag '<dest>'
            xmldest = xml.substring(PosIniMarca, PosFimMarca);

            //Pega o <dest />
            sat.append("<dest>");

            // CPF takes precedence over CNPJ, and CNPJ is looked up only when CPF is absent.
            // Whichever is found is both emitted and saved to the configuration.
            String cpf = getValorFromXML(xmldest, "CPF");
            if (cpf != null) {
                sat.append("<CPF>").append(cpf).append("</CPF>");

                Utils.RegAlterarValor("CONFIGURACAO\\CPF", cpf, 2, context);
            } else {
                String cnpj = getValorFromXML(xmldest, "CNPJ");
                if (cnpj != null) {
                    sat.append("<CNPJ>").append(cnpj).append("</CNPJ>");
                    Utils.RegAlterarValor("CONFIGURACAO\\CPF", cnpj, 2, context);
                }
            }
            String nome = getValorFromXML(xmldest, "xNome");
            if (nome != null) {
                sat.append("<xNome>").append(nome).append("</xNome>");
            }
            sat.append("</dest>");

            //Pega o <enderDest />
            String enderDest = getValorFromXML(xmldest, "enderDest");
            if (enderDest != null) {
                sat.append("<entrega>");

                String xLgr = getValorFromXML(enderDest, "xLgr", true);
                sat.append("<xLgr>").append(xLgr).append("</xLgr>");

                String nro = getValorFromXML(enderDest, "nro", true);
                sat.append("<nro>").append(nro).append("</nro>");

                String xCpl = getValorFromXML(enderDest, "xCpl", false);
                if (xCpl != null) {
                    sat.append("<xCpl>").append(xCpl).append("</xCpl>");
                }

                String XBairro = getValorFromXML(enderDest, "xBairro", true);
                sat.append("<xBairro>").append(XBairro).append("</xBairro>");

                String xMun = getValorFromXML(enderDest, "xMun", true);
                sat.append("<xMun>").append(xMun).append("</xMun>");

                String uf = getValorFromXML(enderDest, "UF", true);
                sat.append("<UF>").append(uf).append("</UF>");

                sat.append("</entrega>");
            }
        } else {
            sat.append("<dest></dest>");
            Utils.RegAlterarValor("CONFIGURACAO\\CPF", "NAO INFORMADO", 2, context);
        }
    }

    /**
     * Cuts the input so it starts at the first "<det nItem", then repeatedly slices one item
     * through its "</det>" and appends the SAT version of that item. It fails with code -120 when
     * no item exists.
     */
    private static void fazItens(String xml, StringBuffer sat, Context context) throws TelleviaSatException {
        int i = 0, ProximoDetItem = 0;
        String xmlRetornoDetItem = "";

        i = xml.indexOf("<det nItem");

        //Itens do cupom (raiz)
        if (i != -1) {
            xml = xml.substring(i);//Modificando o xml pegando apenas as informacoes dos itens do cupom (det nItem) em diante sem raiz (NFe)
        } else {
            throw new TelleviaSatException(-120, "Tag 'det Item' obrigatoria nao informada !");
        }

        i = 0;
        do {
            // inicioItem is an absolute index in the cut string, and fimItem is relative to it.
            // For example, on the first pass inicioItem is 0; if "</det>" is at 250,
            // ProximoDetItem becomes 256. If the next "<det nItem" is 2 characters further on, i
            // becomes 2 and the next inicioItem is 258.
            int inicioItem = i + ProximoDetItem;
            int fimItem = xml.substring(inicioItem).indexOf("</det>");
            // Text after the last item that has no closing "</det>" is ignored.
            if (fimItem == -1) {
                break;
            }
            ProximoDetItem = fimItem + (inicioItem + 6);
            xmlRetornoDetItem = xml.substring(inicioItem, ProximoDetItem);
            sat.append(retornaDetItemSat(xmlRetornoDetItem, context));
            // This search is relative to ProximoDetItem, which is why the next start is computed
            // as i + ProximoDetItem.
            i = xml.substring(ProximoDetItem).indexOf("<det nItem");//Irá pegar o proximo detItem caso nao tenha mais ira retornar -1 e ira sair do while
        } while (i != -1);
    }

    /**
     * Takes the total section, descends into the required ICMSTot and emits DescAcrEntr only when
     * discount or surcharge values reach 0.01. It then always emits vCFeLei12741 from vTotTrib,
     * falling back to "0.00". It throws code -120 when "<total>" is absent.
     */
    private static void fazTotal(String xml, StringBuffer sat) throws TelleviaSatException {

        String xmlTotal = "";
        String s = "";


        int PosIniMarca = xml.indexOf("<total>");
        int PosFimMarca = xml.indexOf("</total>");

        if (PosIniMarca != -1) {
            // The cut skips the seven characters of "<total>" to land on the section content.
            PosIniMarca += 7;//tamanho da tag '<total>'
            xmlTotal = xml.substring(PosIniMarca, PosFimMarca);

            //Pega o <total />
            sat.append("<total>");

            xmlTotal = getValorFromXML(xmlTotal, "ICMSTot", true);
            String vDesc = getValorFromXML(xmlTotal, "vDesc", false);

            // For example, a vDesc of "0.00" parses to 0 and adds no vDescSubtot, while "1.50"
            // passes the threshold and is copied as its original string. A non-numeric value
            // throws NumberFormatException out of this method.
            double vTotDesc = vDesc == null ? 0 : Double.parseDouble(vDesc);

            String DescAcr = (vTotDesc >= 0.01) ? "<vDescSubtot>" + vDesc + "</vDescSubtot>" : "";
            String vOutro = getValorFromXML(xmlTotal, "vOutro", false);
            double VlDespAcess = (vOutro == null) ? 0 : Double.parseDouble(vOutro);

            // When both values pass the threshold, vDescSubtot comes first and vAcresSubtot second
            // inside a single DescAcrEntr.
            DescAcr = (VlDespAcess >= 0.01) ? DescAcr + "<vAcresSubtot>" + vOutro + "</vAcresSubtot>" : DescAcr;

            if (!DescAcr.equals(""))
                sat.append("<DescAcrEntr>").append(DescAcr).append("</DescAcrEntr>");

            s = getValorFromXML(xmlTotal, "vTotTrib", false);
            sat.append("<vCFeLei12741>").append((s == null) ? "0.00" : s).append("</vCFeLei12741>");

            sat.append("</total>");
        } else {
            throw new TelleviaSatException(-120, "Tag 'total' obrigatoria nao informada!");
        }
    }

    /**
     * Cuts the input at the first "<pag", then turns each pag block into one MP entry with cMP
     * from tPag and vMP from vPag; both fields are required. It throws code -120 when no pag
     * exists.
     */
    private static void fazPagamento(String xml, StringBuffer sat) throws TelleviaSatException {

        String xmlPagamento = "";

        int pos = xml.indexOf("<pag");
        if (pos != -1) {
            xml = xml.substring(pos);
        } else {
            throw new TelleviaSatException(-120, "Tag 'pag' obrigatoria nao informada!");
        }

        sat.append("<pgto>");

        pos = 0;
        do {
            // This is the index just past the first "</pag>" in what remains: a closing tag at 40
            // gives 46.
            int tag_pos_fim = xml.indexOf("</pag>") + 6;
            xmlPagamento = xml.substring(pos, tag_pos_fim);

            // The path starts with "pag", so each block must contain an exact "<pag>" start tag
            // for the required lookup to succeed.
            String s = getValorFromXML(xmlPagamento, "pag/tPag", true);
            sat.append("<MP>")
                    .append("<cMP>").append(s).append("</cMP>");

            s = getValorFromXML(xmlPagamento, "pag/vPag", true);
            sat.append("<vMP>").append(s).append("</vMP>")
                    .append("</MP>");
            // Dropping the processed text makes the next indexOf("</pag>") find the closing tag of
            // the following block. pos is then the start of that block within the shortened
            // string.
            xml = xml.substring(tag_pos_fim);
            pos = xml.indexOf("<pag>");
        } while (pos != -1);

        sat.append("</pgto>");
    }

    /**
     * This block is optional. When "<infAdic>" exists, only its infCpl text is copied into a new
     * infAdic, and other children are ignored.
     */
    private static void fazEncerramento(String xml, StringBuffer sat) throws TelleviaSatException {
        int pos_tag_ini = 0;
        int pos_tag_fim = 0;

        pos_tag_ini = xml.indexOf("<infAdic>");
        pos_tag_fim = xml.indexOf("</infAdic>") + 10;

        if ((pos_tag_ini != -1) && (pos_tag_fim != -1)) {
            String xmlEncerramento = xml.substring(pos_tag_ini, pos_tag_fim);

            String s = getValorFromXML(xmlEncerramento, "infAdic/infCpl");
            if (s != null) {
                sat.append("<infAdic>").append("<infCpl>").append(s).append("</infCpl>").append("</infAdic>");
            }
        }
    }

    /**
     * Reads the item number from the opening det tag and rejects numbers above 500 with code -250.
     * It then emits a det with the number zero-padded to three digits, followed by the converted
     * prod and imposto blocks.
     */
    private static String retornaDetItemSat(String xml, Context context) throws TelleviaSatException {

        // For a tag text of det nItem="7", the regex strips "det nItem", the "=", the quotes and
        // the spaces, leaving "7". The format below then turns it into '007'. A non-numeric
        // remainder throws NumberFormatException.
        int numeroItem = Integer.parseInt(xml.substring(xml.indexOf("<") + 1, xml.indexOf(">")).replaceAll("(det[ ]*nItem)|=[']*|'|=[\"]*|\\\"|[ ]*", ""));
        String xmlProd = "";
        String xmlImposto = "";
        String detItem = null;

        if (numeroItem > 500)
            throw new TelleviaSatException(-250, "O Xml nao pode ter mais de 500 itens!");

        detItem = String.format("<det nItem='%03d'>", numeroItem);

        //PEGA CONTEUDO INTEIRO DA TAG <PROD>
        int tag_pos_in = xml.indexOf("<prod>");
        // Adding 7, the length of "</prod>", makes the cut include both the opening and closing
        // markers, as the "prod/..." paths below require.
        int tag_pos_fim = xml.indexOf("</prod>") + 7;
        xmlProd = xml.substring(tag_pos_in, tag_pos_fim);
        detItem += retornaTagProdSat(xmlProd, context);

        //PEGA CONTEUDO INTEIRO DA TAG <IMPOSTO>
        tag_pos_in = xml.indexOf("<imposto>");
        // Adding 10 covers the length of "</imposto>", so the "imposto/..." paths can start from
        // the outer tag.
        tag_pos_fim = xml.indexOf("</imposto>") + 10;
        xmlImposto = xml.substring(tag_pos_in, tag_pos_fim);
        detItem += retornaTagImpostoSat(xmlImposto, context);

        detItem += "</det>";

        return detItem;
    }

    /**
     * Copies product fields in a fixed output order, and required ones throw through
     * getValorFromXML when missing. Quantities and prices are reformatted, indRegra comes from
     * configuration, and CEST and cProdANP become obsFiscoDet entries. Number parsing failures
     * become TelleviaException code -121.
     */
    private static String retornaTagProdSat(String xml, Context context) throws TelleviaSatException {

        StringBuffer strProdOut = new StringBuffer("<prod>");
        String s;
        try {
            s = getValorFromXML(xml, "prod/cProd", true);
            strProdOut.append("<cProd>").append(s).append("</cProd>");

            s = getValorFromXML(xml, "prod/cEAN", false);

            //TAG OBRIGATORIA, POREM O CODIGO EAN PODE ESTAR EM BRANCO
            if (s != null && !s.trim().equals("")) {
                strProdOut.append("<cEAN>").append(s).append("</cEAN>");
            }

            s = getValorFromXML(xml, "prod/xProd", true);
            strProdOut.append("<xProd>").append(s).append("</xProd>");

            s = getValorFromXML(xml, "prod/NCM", true);
            strProdOut.append("<NCM>").append(s).append("</NCM>");

            s = getValorFromXML(xml, "prod/CFOP", true);
            strProdOut.append("<CFOP>").append(s).append("</CFOP>");

            s = getValorFromXML(xml, "prod/uCom", true);
            strProdOut.append("<uCom>").append(s).append("</uCom>");

            s = getValorFromXML(xml, "prod/qCom", true);
            // String.format uses the default locale, which may print a comma as the decimal
            // separator; the replace normalises it. For example, a qCom of "2" becomes "2.0000".
            s = String.format("%.4f", Double.parseDouble(s)).replace(",", ".");
            strProdOut.append("<qCom>").append(s).append("</qCom>");

            s = getValorFromXML(xml, "prod/vUnCom", true);
            // The unit price first passes through Utils.arredondarTruncar to 3 places and is then
            // printed with exactly three decimals, using the same comma-to-dot normalisation.
            s = String.format("%.3f", Utils.arredondarTruncar(Double.parseDouble(s), 3, context)).replace(",", ".");
            strProdOut.append("<vUnCom>").append(s).append("</vUnCom>");

            s = Utils.pesquisarValor("PROD\\indRegra", 2, context);
            strProdOut.append("<indRegra>" + s + "</indRegra>");

            s = getValorFromXML(xml, "prod/vDesc", false);
            if (s != null)
                strProdOut.append("<vDesc>").append(s).append("</vDesc>");

            s = getValorFromXML(xml, "prod/vOutro", false);
            if (s != null)
                strProdOut.append("<vOutro>").append(s).append("</vOutro>");

            s = getValorFromXML(xml, "prod/CEST", false);
            // CEST has no element of its own in the output and is carried as free text in
            // obsFiscoDet under the field name "Cod. CEST". The double-quoted attribute becomes
            // single-quoted in the final string.
            if (s != null)
                strProdOut.append("<obsFiscoDet xCampoDet=\"Cod. CEST\">")
                        .append("<xTextoDet>").append(s).append("</xTextoDet>")
                        .append("</obsFiscoDet>");

            s = getValorFromXML(xml, "prod/comb/cProdANP", false);
            if (s != null)
                strProdOut.append("<obsFiscoDet xCampoDet=\"Cod. Produto ANP\">")
                        .append("<xTextoDet>").append(s).append("</xTextoDet>")
                        .append("</obsFiscoDet>");

        } catch (NumberFormatException nfe) {
            throw new TelleviaException(-121,
                    "Formatacao de tag NFCe invalida. " +
                            "Verifique os valores contido na tag <prod>." +
                            " [CAUSA: '" + nfe.getCause() + "']");
        }
        strProdOut.append("</prod>");

        return strProdOut.toString();
    }

    /**
     * vTotTrib, ICMS and ISSQN are optional, while PIS and COFINS are required and raise code -251
     * when missing. PISST and COFINSST are optional. Each tax group is chosen by the name of the
     * first tag inside it, and unknown names raise TelleviaException code -130.
     */
    private static String retornaTagImpostoSat(String xml, Context context) throws TelleviaSatException {

        StringBuffer strImpostoOut = new StringBuffer("<imposto>");

        String s;
        String valor;
        String valorAliquota1;
        String valorAliquota2;
        s = getValorFromXML(xml, "imposto/vTotTrib");
        if (s != null)
            strImpostoOut.append("<vItem12741>").append(s).append("</vItem12741>");

        s = getValorFromXML(xml, "imposto/ICMS");
        if (s != null) {
            strImpostoOut.append("<ICMS>");
            // The group name is the text of the first tag in the ICMS content: for
            // "<ICMS00><orig>0</orig>..." it is "ICMS00". This relies on no whitespace or
            // attributes preceding that tag.
            String nomeGrupo = s.substring(s.indexOf("<") + 1, s.indexOf(">"));//nome do grupo de ICMS informado
            String pICMS = "";

            if (nomeGrupo.equals("ICMS00")) {

                // The rate is printed with two decimals, so "18" becomes "18.00".
                pICMS = String.format("%.2f", Double.parseDouble(getValorFromXML(s, "ICMS00/pICMS", true))).replace(",", ".");

                strImpostoOut.append("<ICMS00>")
                        .append("<Orig>").append(getValorFromXML(s, "ICMS00/orig", true)).append("</Orig>")
                        .append("<CST>").append(getValorFromXML(s, "ICMS00/CST", true)).append("</CST>")
                        .append("<pICMS>").append(pICMS).append("</pICMS>")
                        .append("</ICMS00>");
            } else if (nomeGrupo.equals("ICMS40")) {

                strImpostoOut.append("<ICMS40>")
                        .append("<Orig>").append(getValorFromXML(s, "ICMS40/orig", true)).append("</Orig>")
                        .append("<CST>").append(getValorFromXML(s, "ICMS40/CST", true)).append("</CST>")
                        .append("</ICMS40>");

            } else if (nomeGrupo.equals("ICMS60")) {

                // An ICMS60 group is written out under the ICMS40 element name, carrying ICMS60's
                // own orig and CST.
                strImpostoOut.append("<ICMS40>")
                        .append("<Orig>").append(getValorFromXML(s, "ICMS60/orig", true)).append("</Orig>")
                        .append("<CST>").append(getValorFromXML(s, "ICMS60/CST", true)).append("</CST>")
                        .append("</ICMS40>");
            } else if (nomeGrupo.equals("ICMS20") || nomeGrupo.equals("ICMS90")) {

                // ICMS20 and ICMS90 share one branch and are emitted as ICMS00. Their paths are
                // built from nomeGrupo so that each reads its own orig, CST and pICMS.
                pICMS = String.format("%.2f", Double.parseDouble(getValorFromXML(s, nomeGrupo + "/pICMS", true))).replace(",", ".");

                strImpostoOut.append("<ICMS00>")
                        .append("<Orig>").append(getValorFromXML(s, nomeGrupo + "/orig", true)).append("</Orig>")
                        .append("<CST>").append(getValorFromXML(s, nomeGrupo + "/CST", true)).append("</CST>")
                        .append("<pICMS>").append(pICMS).append("</pICMS>")
                        .append("</ICMS00>");
            } else if (nomeGrupo.equals("ICMSSN102")) {

                strImpostoOut.append("<ICMSSN102>")
                        .append("<Orig>").append(getValorFromXML(s, "ICMSSN102/orig", true)).append("</Orig>")
                        .append("<CSOSN>").append(getValorFromXML(s, "ICMSSN102/CSOSN", true)).append("</CSOSN>")
                        .append("</ICMSSN102>");

            } else if (nomeGrupo.equals("ICMSSN900")) {
                pICMS = String.format("%.2f", Double.parseDouble(getValorFromXML(s, "ICMSSN900/pICMS", true))).replace(",", ".");

                strImpostoOut.append("<ICMSSN900>")
                        .append("<Orig>").append(getValorFromXML(s, "ICMSSN900/orig", true)).append("</Orig>")
                        .append("<CSOSN>").append(getValorFromXML(s, "ICMSSN900/CSOSN", true)).append("</CSOSN>")
                        .append("<pICMS>").append(pICMS).append("</pICMS>")
                        .append("</ICMSSN900>");

            } else
                throw new TelleviaException(-130, "Imposto ICMS da NFCe '" + nomeGrupo + "' nao conhecido pelo SAT!");

            strImpostoOut.append("</ICMS>");
        }

        // vDeducao, vAliq, cMunFG and indIncentivo are all required from the input, while cNatOp
        // is taken from configuration and is not read from the input.
        s = getValorFromXML(xml, "imposto/ISSQN");
        if (s != null) {
            strImpostoOut.append("<ISSQN>")
                    .append("<vDeducISSQN>").append(getValorFromXML(s, "vDeducao", true)).append("</vDeducISSQN>");

            String valorAliquota = getValorFromXML(s, "vAliq", true);
            if (valorAliquota != null) {
                // The format prefixes "00" to a two-decimal value: an input of "5" becomes
                // "005.00", and "12.5" becomes "0012.50".
                valorAliquota = String.format("00%.2f", Utils.arredondarTruncar(Double.parseDouble(valorAliquota), 2, context)).replace(",", ".");
                strImpostoOut.append("<vAliq>").append(valorAliquota).append("</vAliq>");
            }

            strImpostoOut.append("<cMunFG>").append(getValorFromXML(s, "cMunFG", true)).append("</cMunFG>");

            String cNatOp = Utils.pesquisarValor("IMPOSTO\\ISSQN\\cNatOp", 2, context);
            if (cNatOp != null) {
                strImpostoOut.append("<cNatOp>").append(cNatOp).append("</cNatOp>");
            }

            strImpostoOut.append("<indIncFisc>").append(getValorFromXML(s, "indIncentivo", true)).append("</indIncFisc>")
                    .append("</ISSQN>");
        }

        s = getValorFromXML(xml, "imposto/PIS");
        if (s == null) {
            throw new TelleviaSatException(-251, "Tag 'PIS' Obrigatoria nao informada!");
        }

        if (s != null) {
            strImpostoOut.append("<PIS>");
            // As with ICMS, the group is identified by the first tag name inside PIS, for example
            // "PISAliq".
            String nomeGrupo = s.substring(s.indexOf("<") + 1, s.indexOf(">"));

            if (nomeGrupo.equals("PISAliq")) {
                // The percentage becomes a fraction with four decimals: a pPIS of "1.65" gives
                // 0.0165, printed as "0.0165". This lookup searches the whole item content by the
                // path PISAliq/pPIS.
                valor = String.format("%.4f", Double.parseDouble(getValorFromXML(xml, "PISAliq/pPIS", true)) / 100).replace(",", ".");

                strImpostoOut.append("<PISAliq>")
                        .append("<CST>").append(getValorFromXML(s, "PISAliq/CST", true)).append("</CST>")
                        .append("<vBC>").append(getValorFromXML(s, "PISAliq/vBC", true)).append("</vBC>")
                        .append("<pPIS>").append(valor).append("</pPIS>")
                        .append("</PISAliq>");
            } else if (nomeGrupo.equals("PISQtde")) {
                // Quantity-based PIS keeps both the base quantity and the per-unit rate at four
                // decimals, with no division.
                valorAliquota1 = String.format("%.4f", Double.parseDouble(getValorFromXML(xml, "PISQtde/qBCProd", true))).replace(",", ".");
                valorAliquota2 = String.format("%.4f", Double.parseDouble(getValorFromXML(xml, "PISQtde/vAliqProd", true))).replace(",", ".");

                strImpostoOut.append("<PISQtde>")
                        .append("<CST>").append(getValorFromXML(s, "PISQtde/CST", true)).append("</CST>")
                        .append("<qBCProd>").append(valorAliquota1).append("</qBCProd>")
                        .append("<vAliqProd>").append(valorAliquota2).append("</vAliqProd>")
                        .append("</PISQtde>");
            } else if (nomeGrupo.equals("PISNT")) {
                strImpostoOut.append("<PISNT>")
                        .append("<CST>").append(getValorFromXML(s, "PISNT/CST", true)).append("</CST>")
                        .append("</PISNT>");
            } else if (nomeGrupo.equals("PISOutr")) {
                // Each optional field is emitted only when present, in the order vBC, pPIS,
                // qBCProd, vAliqProd. vBC gets two decimals, pPIS is divided by 100, and the
                // others are kept at four decimals.
                strImpostoOut.append("<PISOutr>")
                        .append("<CST>").append(getValorFromXML(s, "PISOutr/CST", true)).append("</CST>");

                //Campo opcional
                String n = getValorFromXML(s, "PISOutr/vBC", false);
                if (n != null) {
                    n = String.format("%.2f", Double.parseDouble(n)).replace(",", ".");
                    strImpostoOut.append("<vBC>").append(n).append("</vBC>");
                }

                n = getValorFromXML(s, "PISOutr/pPIS", false);
                if (n != null) {
                    n = String.format("%.4f", Double.parseDouble(n) / 100).replace(",", ".");
                    strImpostoOut.append("<pPIS>").append(n).append("</pPIS>");
                }

                n = getValorFromXML(s, "PISOutr/qBCProd", false);
                if (n != null) {
                    n = String.format("%.4f", Double.parseDouble(n)).replace(",", ".");
                    strImpostoOut.append("<qBCProd>").append(n).append("</qBCProd>");
                }

                n = getValorFromXML(s, "PISOutr/vAliqProd", false);
                if (n != null) {
                    n = String.format("%.4f", Double.parseDouble(n)).replace(",", ".");
                    strImpostoOut.append("<vAliqProd>").append(n).append("</vAliqProd>");
                }
                strImpostoOut.append("</PISOutr>");
            } else if (nomeGrupo.equals("PISSN")) {
                strImpostoOut.append("<PISSN>")
                        .append("<CST>").append(getValorFromXML(s, "PISSN/CST", true)).append("</CST>")
                        .append("</PISSN>");
            } else
                throw new TelleviaException(-130, "Imposto PIS da NFCe '" + nomeGrupo + "' nao conhecido pelo SAT!");

            strImpostoOut.append("</PIS>");
        }

        s = getValorFromXML(xml, "imposto/PISST");
        if (s != null) {
            strImpostoOut.append("<PISST>");
            // The presence of pPIS selects the percentage form (vBC and pPIS); otherwise the
            // quantity form copies qBCProd and vAliqProd unchanged.
            valor = getValorFromXML(s, "pPIS", false);
            if (valor != null) {
                // pPIS convertido de percentual para fracao com 4 casas decimais
                valor = String.format("%.4f", Double.parseDouble(getValorFromXML(xml, "PISST/pPIS", false)) / 100).replace(",", ".");

                strImpostoOut.append("<vBC>").append(getValorFromXML(s, "vBC", false)).append("</vBC>")
                        .append("<pPIS>").append(valor).append("</pPIS>");
            } else
                strImpostoOut.append("<qBCProd>").append(getValorFromXML(s, "qBCProd", false)).append("</qBCProd>")
                        .append("<vAliqProd>").append(getValorFromXML(s, "vAliqProd", false)).append("</vAliqProd>");

            strImpostoOut.append("</PISST>");
        }

        s = getValorFromXML(xml, "imposto/COFINS");
        // Unlike the PIS check, this missing-group case is raised as TelleviaException, with the
        // same code -251.
        if (s == null) {
            throw new TelleviaException(-251, "Tag 'COFINS' Obrigatoria nao informada!");
        }

        if (s != null) {

            strImpostoOut.append("<COFINS>");
            String nomeGrupo = s.substring(s.indexOf("<") + 1, s.indexOf(">"));

            if (nomeGrupo.equals("COFINSAliq")) {
                // Same conversion as PIS: a pCOFINS of "7.60" gives 0.076, printed as "0.0760".
                valor = String.format("%.4f", Double.parseDouble(getValorFromXML(xml, "COFINSAliq/pCOFINS", true)) / 100).replace(",", ".");

                strImpostoOut.append("<COFINSAliq>")
                        .append("<CST>").append(getValorFromXML(s, "COFINSAliq/CST", true)).append("</CST>")
                        .append("<vBC>").append(getValorFromXML(s, "COFINSAliq/vBC", true)).append("</vBC>")
                        .append("<pCOFINS>").append(valor).append("</pCOFINS>")
                        .append("</COFINSAliq>");
            } else if (nomeGrupo.equals("COFINSQtde")) {
                valorAliquota1 = String.format("%.4f", Double.parseDouble(getValorFromXML(xml, "COFINSQtde/qBCProd", true))).replace(",", ".");
                valorAliquota2 = String.format("%.4f", Double.parseDouble(getValorFromXML(xml, "COFINSQtde/vAliqProd", true))).replace(",", ".");

                strImpostoOut.append("<COFINSQtde>")
                        .append("<CST>").append(getValorFromXML(s, "COFINSQtde/CST", true)).append("</CST>")
                        .append("<qBCProd>").append(valorAliquota1).append("</qBCProd>")
                        .append("<vAliqProd>").append(valorAliquota2).append("</vAliqProd>")
                        .append("</COFINSQtde>");
            } else if (nomeGrupo.equals("COFINSNT")) {
                strImpostoOut.append("<COFINSNT>")
                        .append("<CST>").append(getValorFromXML(s, "COFINSNT/CST", true)).append("</CST>")
                        .append("</COFINSNT>");
            } else if (nomeGrupo.equals("COFINSSN")) {
                strImpostoOut.append("<COFINSSN>")
                        .append("<CST>").append(getValorFromXML(s, "COFINSSN/CST", true)).append("</CST>")
                        .append("</COFINSSN>");
            } else if (nomeGrupo.equals("COFINSOutr")) {
                // Same optional-field handling as PISOutr: vBC gets two decimals, pCOFINS is
                // divided by 100, and qBCProd and vAliqProd are kept at four decimals.
                strImpostoOut.append("<COFINSOutr>")
                        .append("<CST>").append(getValorFromXML(s, "COFINSOutr/CST", true)).append("</CST>");

                //Campo opcional
                String n = getValorFromXML(s, "COFINSOutr/vBC", false);
                if (n != null) {
                    n = String.format("%.2f", Double.parseDouble(n)).replace(",", ".");
                    strImpostoOut.append("<vBC>").append(n).append("</vBC>");
                }

                n = getValorFromXML(s, "COFINSOutr/pCOFINS", false);
                if (n != null) {
                    n = String.format("%.4f", Double.parseDouble(n) / 100).replace(",", ".");
                    strImpostoOut.append("<pCOFINS>").append(n).append("</pCOFINS>");
                }

                n = getValorFromXML(s, "COFINSOutr/qBCProd", false);
                if (n != null) {
                    n = String.format("%.4f", Double.parseDouble(n)).replace(",", ".");
                    strImpostoOut.append("<qBCProd>").append(n).append("</qBCProd>");
                }

                n = getValorFromXML(s, "COFINSOutr/vAliqProd", false);
                if (n != null) {
                    n = String.format("%.4f", Double.parseDouble(n)).replace(",", ".");
                    strImpostoOut.append("<vAliqProd>").append(n).append("</vAliqProd>");
                }

                strImpostoOut.append("</COFINSOutr>");
            } else if (nomeGrupo.equals("COFINSSN")) {
                strImpostoOut.append("<COFINSSN>")
                        .append("<CST>").append(getValorFromXML(s, "COFINSSN/CST", true)).append("</CST>")
                        .append("</COFINSSN>");
            } else
                throw new TelleviaException(-130, "Imposto COFINS da NFCe '" + nomeGrupo + "' nao conhecido pelo SAT!");

            strImpostoOut.append("</COFINS>");
        }

        s = getValorFromXML(xml, "imposto/COFINSST");
        if (s != null) {

            strImpostoOut.append("<COFINSST>");
            // Same choice as PISST, except that in the quantity form qBCProd and vAliqProd are
            // required lookups.
            valor = getValorFromXML(s, "pCOFINS", false);
            if (valor != null) {
                // verifica se é alíquota
                valor = String.format("%.4f", Double.parseDouble(getValorFromXML(xml, "COFINSST/pCOFINS", false)) / 100).replace(",", ".");

                strImpostoOut.append("<vBC>").append(getValorFromXML(s, "vBC", false)).append("</vBC>")
                        .append("<pCOFINS>").append(valor).append("</pCOFINS>");
            } else
                strImpostoOut.append("<qBCProd>").append(getValorFromXML(s, "qBCProd", true)).append("</qBCProd>")
                        .append("<vAliqProd>").append(getValorFromXML(s, "vAliqProd", true)).append("</vAliqProd>");

            strImpostoOut.append("</COFINSST>");
        }

        strImpostoOut.append("</imposto>");
        return strImpostoOut.toString();
    }

    /**
     * A lookup where a missing tag returns null instead of throwing.
     */
    private static String getValorFromXML(String xml, String tag) throws TelleviaSatException {
        return getValorFromXML(xml, tag, false);
    }

    /**
     * Walks a slash-separated path, narrowing the text at each step to the content between the
     * first exact "<seg>" and the first "</seg>". It returns that content untrimmed, child markup
     * included. For example, "<prod><cProd>12</cProd></prod>" with the path "prod/cProd" narrows
     * to "<cProd>12</cProd>" and then to "12". Empty input returns null even when the field is
     * required. A missing segment returns null, or throws TelleviaException code -120 when
     * obrigatorio is set.
     */
    private static String getValorFromXML(String xml, String tag, boolean obrigatorio) throws TelleviaSatException {

        if (xml == null || xml.length() == 0) {
            return null;
        }
        if (tag == null || tag.length() == 0) {
            if (obrigatorio) {
                throw new TelleviaException(-120, "Tag obrigatoria nao informada!");
            }
            return null;
        }

        // A tag name longer than the whole text cannot occur in it, so this case is settled before
        // any search.
        if (tag.length() > xml.length()) {
            if (obrigatorio)
                throw new TelleviaException(-120, "Tag obrigatoria nao informada!");
            else
                return null;
        }

        String[] tags = tag.split("/");

        for (int i = 0; i < tags.length; i++) {

            // An empty path segment, as in "a//b", stops the descent and returns the text narrowed
            // so far.
            if (tags[i].trim().equals(""))//Nao eh recomendado fazer assim
                break;

            // Because the match is exact, a start tag carrying attributes or spaces is treated as
            // absent.
            int open = xml.indexOf("<" + tags[i] + ">");
            if (open == -1) {
                if (obrigatorio)
                    throw new TelleviaException(-120, "Tag '" + tags[i] + "' obrigatoria nao informada!");
                else
                    return null;

            }
            // The content starts after the "<", the name and the ">": for "cProd" found at index
            // 6, start is 6 + 5 + 2 = 13.
            int start = open + (tags[i].length() + 2);
            // This takes the first closing tag of that name in the current text, so a nested
            // element with the same name would end the cut early.
            int end = xml.indexOf("</" + tags[i] + ">");

            if (end == -1) {
                if (obrigatorio)
                    throw new TelleviaException(-120, "Tag '" + tags[i] + "' obrigatoria nao informada!");
                else
                    return null;
            }
            xml = xml.substring(start, end);
        }
        return xml;
    }
}
