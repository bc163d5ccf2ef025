/*
 * Defines, as constants, the string names of model classes and their fields, together with the
 * fixed CEnumValue choices those fields can hold. Each nested class groups one model class: a
 * *_CLASS string equal to the nested class's own simple name, one *_FIELD string per field, and
 * the CEnumValue choices declared for it, while the CEnumValue constants declared directly in M
 * are reused across classes. Nothing here computes or mutates anything, and no call order is
 * needed. The String and CEnumValue constants still behave differently, because Java compiles and
 * initializes them differently.
 */
package com.dormetor.compta;

import com.dormetor.kit.model.field.CEnumValue;

/**
 * Every member of M and of its nested classes is public static final, so callers use it only
 * through static access. M declares no constructor, so Java supplies a public no-argument one, but
 * an instance would carry no state. Nested classes are static, so reading a constant from one
 * never needs an instance of M.
 */
public class M {
	
    public static final CEnumValue ENUM_CREDIT = new CEnumValue("CREDIT", "C", "Cr\u00E9dit", "img/credit.png");
    /**
     * ENUM_PRELEVEMENT passes null as its fourth argument. So do ENUM_LETTRECHEQUE, ENUM_BUDGET,
     * ENUM_AUTRE, ENUM_CHEQUE, ENUM_VIREMENT, ENUM_ESPECES, ENUM_REEL and ENUM_CB. Any code that
     * reads that argument from these constants has to handle null.
     */
    public static final CEnumValue ENUM_PRELEVEMENT = new CEnumValue("PRELEVEMENT", "P", "Pr\u00E9l\u00E8vement", null);
    /**
     * "img/ok-small.png" is the fourth argument of ENUM_OUI, ENUM_REGLEE, Devis.ENUM_TRANSFERE and
     * Reglement.ENUM_FAIT alike. Changing the file affects all four.
     */
    public static final CEnumValue ENUM_OUI = new CEnumValue("OUI", "O", "Oui", "img/ok-small.png");
    /**
     * Its code "R" is also the code of ENUM_REEL. Among the constants declared directly in M, the
     * code alone does not tell these two apart; only the first argument does.
     */
    public static final CEnumValue ENUM_REGLEE = new CEnumValue("REGLEE", "R", "R\u00E9gl\u00E9e", "img/ok-small.png");
    /**
     * "L" is used by no other constant declared directly in M, though Compte.ENUM_BALANCE in a
     * nested class also uses "L".
     */
    public static final CEnumValue ENUM_LETTRECHEQUE = new CEnumValue("LETTRECHEQUE", "L", "Lettre-ch\u00E8que", null);
    /**
     * ENUM_BUDGET's code "B" is shared with ENUM_CB below. As with the other shared codes in M,
     * telling them apart needs the first argument.
     */
    public static final CEnumValue ENUM_BUDGET = new CEnumValue("BUDGET", "B", "Budget", null);
    public static final CEnumValue ENUM_AUTRE = new CEnumValue("AUTRE", "A", "Autre", null);
    /**
     * "C" is the code of three constants declared directly in M: ENUM_CREDIT, this ENUM_CHEQUE and
     * ENUM_COMPTABILISEE. Anything keyed only by the second argument cannot separate them.
     */
    public static final CEnumValue ENUM_CHEQUE = new CEnumValue("CHEQUE", "C", "Ch\u00E8que", null);
    /**
     * Its image path "img/ok-small-yellow.png" is also passed by Devis.ENUM_ACCEPTE, so replacing
     * that file changes both.
     */
    public static final CEnumValue ENUM_COMPTABILISEE = new CEnumValue("COMPTABILISEE", "C", "Comptabilis\u00E9e", "img/ok-small-yellow.png");
    /**
     * "img/cancel.png" is also the fourth argument of Devis.ENUM_REFUSE and
     * Reglement.ENUM_NONFAIT. The code "N" is shared with ENUM_NON_POINTEE and ENUM_NOUVELLE.
     */
    public static final CEnumValue ENUM_NON = new CEnumValue("NON", "N", "Non", "img/cancel.png");
    public static final CEnumValue ENUM_VIREMENT = new CEnumValue("VIREMENT", "V", "Virement", null);
    public static final CEnumValue ENUM_DEBIT = new CEnumValue("DEBIT", "D", "D\u00E9bit", "img/debit.png");
    public static final CEnumValue ENUM_NON_POINTEE = new CEnumValue("NON_POINTEE", "N", "Non point\u00E9e", "img/nonPointee.png");
    /**
     * "img/en-attente.png" is also passed by ChequeARemettre.ENUM_NON_REMIS and
     * Devis.ENUM_NOUVEAU. The code "N" is shared with ENUM_NON and ENUM_NON_POINTEE.
     */
    public static final CEnumValue ENUM_NOUVELLE = new CEnumValue("NOUVELLE", "N", "Nouvelle", "img/en-attente.png");
    public static final CEnumValue ENUM_ESPECES = new CEnumValue("ESPECES", "E", "Esp\u00E8ces", null);
    /**
     * ENUM_POINTEE uses "O" rather than "P", which ENUM_PRELEVEMENT holds. "O" is shared with
     * ENUM_OUI, just as its counterpart ENUM_NON_POINTEE shares "N" with ENUM_NON. The same O/N
     * pairing recurs in Exercice and Reglement.
     */
    public static final CEnumValue ENUM_POINTEE = new CEnumValue("POINTEE", "O", "Point\u00E9e", "img/pointee.png");
    /**
     * The codes of ENUM_REEL ("R") and ENUM_CB ("B") each repeat another top-level code,
     * ENUM_REGLEE and ENUM_BUDGET respectively.
     */
    public static final CEnumValue ENUM_REEL = new CEnumValue("REEL", "R", "R\u00E9el", null);
    public static final CEnumValue ENUM_CB = new CEnumValue("CB", "B", "CB", null);
    
    /**
     * SOCIETE_CLASS equals the simple name of this nested class, as each *_CLASS constant does for
     * its holder. Nothing ties the two together at compile time: renaming the nested class leaves
     * the string unchanged, and changing the string leaves the class name unchanged.
     */
    public static class Societe {
        /**
         * Like every String constant in this file, this is initialized from a literal and so is a
         * compile-time constant. Classes that read it get the literal copied into their own
         * bytecode, which has three effects: after a change here, every user must be recompiled;
         * the value can serve as a switch case label; and reading it does not initialize Societe.
         */
        public static final String SOCIETE_CLASS = "Societe";
    
        /**
         * The id field's string is the class name with a lower-case first letter followed by "Id".
         * Other nested classes reuse such strings for their own fields, for example Ecriture's
         * "journalId" is the same text as Journal's id field.
         */
        public static final String SOCIETE_ID_FIELD = "societeId";
    
        /**
         * Only Societe declares a "version" field; no other nested class has a matching constant.
         */
        public static final String VERSION_FIELD = "version";
    
        public static final String TYPE_FIELD = "type";
    
        public static final String NOM_FIELD = "nom";
    
        /**
         * The address strings "adresse1", "adresse2", "cp" and "ville" recur with the same text in
         * Client, Fournisseur and Banque. Societe alone adds "localite" between them.
         */
        public static final String ADRESSE1_FIELD = "adresse1";
    
        public static final String ADRESSE2_FIELD = "adresse2";
    
        public static final String LOCALITE_FIELD = "localite";
    
        public static final String CP_FIELD = "cp";
    
        public static final String VILLE_FIELD = "ville";
    
        public static final String IMAGE_FIELD = "image";
    
        public static final String MAIL_FIELD = "mail";
    
        public static final String TEL_FIELD = "tel";
    
        public static final String URSAFF_FIELD = "ursaff";
    
        public static final String SIRET_FIELD = "siret";
    
        public static final String TVA_INTRA_FIELD = "tvaIntra";
    
        public static final String NAF_FIELD = "naf";
    
        public static final String CONVENTION_COLLECTIVE_FIELD = "conventionCollective";
    
        /**
         * Devis and facture each have a pair of fields here, a DERNIER_/DERNIERE_ one and a
         * SCHEMA_NUMERO_ one. DERNIER_BORDEREAU_FIELD further down has no SCHEMA_NUMERO_
         * counterpart.
         */
        public static final String DERNIER_DEVIS_FIELD = "dernierDevis";
    
        public static final String SCHEMA_NUMERO_DEVIS_FIELD = "schemaNumeroDevis";
    
        public static final String DERNIERE_FACTURE_FIELD = "derniereFacture";
    
        public static final String SCHEMA_NUMERO_FACTURE_FIELD = "schemaNumeroFacture";
    
        public static final String DERNIER_BORDEREAU_FIELD = "dernierBordereau";
    
        public static final String SERVEUR_SMTP_FIELD = "serveurSmtp";
    
        public static final String USER_SMTP_FIELD = "userSmtp";
    
        /**
         * The constant holds only the field name "passwordSmtp", not any value stored under it.
         */
        public static final String PASSWORD_SMTP_FIELD = "passwordSmtp";
    
        public static final String SECURE_MODE_SMTP_FIELD = "secureModeSmtp";
    
        public static final String LAST_BACKUP_FIELD = "lastBackup";
    
        /**
         * The three SMTP-related choices are declared inside Societe, not in M. Their codes differ
         * in form: "N", "SSL" and null, so code that reads the second argument must handle null
         * here.
         */
        public static final CEnumValue ENUM_NONE = new CEnumValue("NONE", "N", "Aucune", null);
    
        public static final CEnumValue ENUM_SSL = new CEnumValue("SSL", "SSL", "SSL", null);
    
        /**
         * ENUM_TLS has "TLS" as its first argument, null as its code and "STARTTLS" as its label.
         * Its three text arguments therefore do not repeat one another the way ENUM_SSL's do.
         */
        public static final CEnumValue ENUM_TLS = new CEnumValue("TLS", null, "STARTTLS", null);
    }
    /**
     * The ENUM_ choices here use codes of one or two letters. Several first arguments
     * (JOURNALDESECRITURES, GRANDLIVRE, BALANCE, COMPTEDERESULTAT, BALANCEAGEE,
     * ETATDERAPPROCHEMENT, ETATSPARAMETRABLES) spell nested class names of M in capitals without
     * separators, but nothing in this file links them.
     */
    public static class Utilisateur {
        public static final String UTILISATEUR_CLASS = "Utilisateur";
    
        public static final String UTILISATEUR_ID_FIELD = "utilisateurId";
    
        public static final String LOGIN_FIELD = "login";
    
        public static final String NOM_FIELD = "nom";
    
        public static final String PASSWORD_FIELD = "password";
    
        public static final String DROITS_FIELD = "droits";
    
        public static final String EDITIONS_FIELD = "editions";
    
        /**
         * The first argument "ADMINISTATEUR" has the same spelling as the constant name. Any
         * lookup by that argument must use this exact text.
         */
        public static final CEnumValue ENUM_ADMINISTATEUR = new CEnumValue("ADMINISTATEUR", "A", "Administrateur", null);
    
        public static final CEnumValue ENUM_SAISIE = new CEnumValue("SAISIE", "S", "Saisie d'\u00E9critures", null);
    
        public static final CEnumValue ENUM_SUPPRESSION_ECRITURE = new CEnumValue("SUPPRESSION_ECRITURE", "SE", "Suppression", null);
    
        public static final CEnumValue ENUM_JOURNALDESECRITURES = new CEnumValue("JOURNALDESECRITURES", "JE", "Journal des \u00E9critures", null);
    
        public static final CEnumValue ENUM_GRANDLIVRE = new CEnumValue("GRANDLIVRE", "GL", "Grand livre", null);
    
        /**
         * Utilisateur.ENUM_BALANCE and Compte.ENUM_BALANCE both have "BALANCE" as their first
         * argument but different codes ("BL" and "L") and different labels. They are distinct
         * objects, so code that imports both must qualify them by their nested class.
         */
        public static final CEnumValue ENUM_BALANCE = new CEnumValue("BALANCE", "BL", "Balance", null);
    
        public static final CEnumValue ENUM_COMPTEDERESULTAT = new CEnumValue("COMPTEDERESULTAT", "CR", "Compte de r\u00E9sultat", null);
    
        public static final CEnumValue ENUM_BALANCEAGEE = new CEnumValue("BALANCEAGEE", "BA", "Balance \u00E2g\u00E9e", null);
    
        public static final CEnumValue ENUM_CUMULSMENSUELS = new CEnumValue("CUMULSMENSUELS", "CM", "Cumuls mensuels", null);
    
        public static final CEnumValue ENUM_ETATDERAPPROCHEMENT = new CEnumValue("ETATDERAPPROCHEMENT", "ER", "Etat de rapprochement", null);
    
        public static final CEnumValue ENUM_ETATSPARAMETRABLES = new CEnumValue("ETATSPARAMETRABLES", "EP", "Etats param\u00E9trables", null);
    }
    /**
     * Compte and ComptePCG share the strings "linkCouleur", "numero", "intitule", "type" and
     * "couleur". Compte alone adds the date, analytical, lettering and coefficient fields.
     */
    public static class Compte {
        public static final String COMPTE_CLASS = "Compte";
    
        public static final String COMPTE_ID_FIELD = "compteId";
    
        public static final String LINK_COULEUR_FIELD = "linkCouleur";
    
        public static final String NUMERO_FIELD = "numero";
    
        public static final String INTITULE_FIELD = "intitule";
    
        public static final String MNEMONIQUE_FIELD = "mnemonique";
    
        public static final String TYPE_FIELD = "type";
    
        public static final String COULEUR_FIELD = "couleur";
    
        public static final String DATE_OUVERTURE_FIELD = "dateOuverture";
    
        public static final String DATE_FERMETURE_FIELD = "dateFermeture";
    
        public static final String GESTION_ANALYTIQUE_FIELD = "gestionAnalytique";
    
        public static final String AUXILIARISATION_FIELD = "auxiliarisation";
    
        public static final String TYPE_LETTRAGE_FIELD = "typeLettrage";
    
        /**
         * "coefficient" is also a field of Immobilisation, with the same string.
         */
        public static final String COEFFICIENT_FIELD = "coefficient";
    
        /**
         * ENUM_ELEMENTAIRE and ENUM_REGROUPEMENT are built with the same four arguments as
         * ComptePCG.ENUM_ELEMENTAIRE and ComptePCG.ENUM_REGROUPEMENT. Each `new` creates its own
         * object, however, so comparing a Compte constant with its ComptePCG twin by == gives
         * false.
         */
        public static final CEnumValue ENUM_ELEMENTAIRE = new CEnumValue("ELEMENTAIRE", "E", "Elementaire", null);
    
        public static final CEnumValue ENUM_REGROUPEMENT = new CEnumValue("REGROUPEMENT", "R", "Regroupement", null);
    
        /**
         * The codes "L" and "P" of ENUM_BALANCE and ENUM_POINTAGE are separate from
         * LigneEcriture's "lettrage" and "pointage" field names. No constant here maps one to the
         * other.
         */
        public static final CEnumValue ENUM_BALANCE = new CEnumValue("BALANCE", "L", "Lettrage / \u00E9critures balanc\u00E9es", null);
    
        public static final CEnumValue ENUM_POINTAGE = new CEnumValue("POINTAGE", "P", "Pointage par montant", null);
    }
    public static class CompteAnalytique {
        public static final String COMPTE_ANALYTIQUE_CLASS = "CompteAnalytique";
    
        public static final String COMPTE_ANALYTIQUE_ID_FIELD = "compteAnalytiqueId";
    
        public static final String NUMERO_FIELD = "numero";
    
        public static final String INTITULE_FIELD = "intitule";
    }
    /**
     * Each field string except "sens" repeats the id field of another nested class: "journalId"
     * (Journal), "compteId" (Compte) and "compteAnalytiqueId" (CompteAnalytique). Journal in turn
     * lists "comptes" as a field.
     */
    public static class CompteJournal {
        public static final String COMPTE_JOURNAL_CLASS = "CompteJournal";
    
        public static final String COMPTE_JOURNAL_ID_FIELD = "compteJournalId";
    
        public static final String JOURNAL_ID_FIELD = "journalId";
    
        public static final String COMPTE_ID_FIELD = "compteId";
    
        /**
         * "sens" recurs in LigneEcriture, EcritureAnalytique, LigneEcriturePredefinie and
         * ReportANouveau. Each of those also declares "montant", "debit" and "credit", which
         * CompteJournal does not.
         */
        public static final String SENS_FIELD = "sens";
    
        public static final String COMPTE_ANALYTIQUE_ID_FIELD = "compteAnalytiqueId";
    }
    public static class Journal {
        public static final String JOURNAL_CLASS = "Journal";
    
        public static final String JOURNAL_ID_FIELD = "journalId";
    
        public static final String NUMERO_FIELD = "numero";
    
        public static final String NOM_FIELD = "nom";
    
        public static final String COMPTE_BANQUE_FIELD = "compteBanque";
    
        public static final String COMPTES_FIELD = "comptes";
    }
    /**
     * PieceEcriture, PieceAchatComptant and PieceFactureFournisseur share the strings "image",
     * "thumb" and "nom". They differ only in their own id field and in the id field naming their
     * parent, which here is Ecriture's "ecritureId".
     */
    public static class PieceEcriture {
        public static final String PIECE_ECRITURE_CLASS = "PieceEcriture";
    
        public static final String PIECE_ECRITURE_ID_FIELD = "pieceEcritureId";
    
        public static final String ECRITURE_ID_FIELD = "ecritureId";
    
        public static final String IMAGE_FIELD = "image";
    
        public static final String THUMB_FIELD = "thumb";
    
        public static final String NOM_FIELD = "nom";
    }
    /**
     * PIECE_FIELD ("piece") and PIECES_FIELD ("pieces") differ by one trailing letter. The second
     * has the same text as PIECES_FIELD in AchatComptant and FactureFournisseur.
     */
    public static class Ecriture {
        public static final String ECRITURE_CLASS = "Ecriture";
    
        public static final String ECRITURE_ID_FIELD = "ecritureId";
    
        public static final String JOURNAL_ID_FIELD = "journalId";
    
        public static final String DATE_FIELD = "date";
    
        public static final String LIBELLE_FIELD = "libelle";
    
        public static final String PIECE_FIELD = "piece";
    
        public static final String ECHEANCE_FIELD = "echeance";
    
        public static final String TYPE_FIELD = "type";
    
        public static final String LIGNES_FIELD = "lignes";
    
        public static final String PIECES_FIELD = "pieces";
    
        /**
         * ENUM_REPORT's code is "N", not the initial of its first argument, while ENUM_RESULTAT
         * keeps "R". Code that derives a code from the name would get the wrong letter for
         * ENUM_REPORT.
         */
        public static final CEnumValue ENUM_RESULTAT = new CEnumValue("RESULTAT", "R", "Ecriture de r\u00E9sultat d'exploitation", null);
    
        public static final CEnumValue ENUM_REPORT = new CEnumValue("REPORT", "N", "Ecriture de report \u00E0 nouveau", null);
    }
    /**
     * LigneEcriture carries both "ecritureId" and "ecriture". The four LIEN_ fields echo
     * Ecriture's journal, date, piece and echeance field names with a "lien" prefix. They are
     * separate strings, so renaming a field in Ecriture does not rename them.
     */
    public static class LigneEcriture {
        public static final String LIGNE_ECRITURE_CLASS = "LigneEcriture";
    
        public static final String LIGNE_ECRITURE_ID_FIELD = "ligneEcritureId";
    
        public static final String ECRITURE_ID_FIELD = "ecritureId";
    
        public static final String ECRITURE_FIELD = "ecriture";
    
        public static final String LIEN_JOURNAL_FIELD = "lienJournal";
    
        public static final String LIEN_DATE_FIELD = "lienDate";
    
        public static final String LIEN_PIECE_FIELD = "lienPiece";
    
        public static final String LIEN_ECHEANCE_FIELD = "lienEcheance";
    
        public static final String COMPTE_ID_FIELD = "compteId";
    
        /**
         * "classeCompteId" is the only *_ID_FIELD in LigneEcriture whose text is not the id field
         * of a nested class in M.
         */
        public static final String CLASSE_COMPTE_ID_FIELD = "classeCompteId";
    
        public static final String LIBELLE_FIELD = "libelle";
    
        public static final String MONTANT_FIELD = "montant";
    
        public static final String SENS_FIELD = "sens";
    
        public static final String DEBIT_FIELD = "debit";
    
        public static final String CREDIT_FIELD = "credit";
    
        public static final String LETTRAGE_FIELD = "lettrage";
    
        public static final String POINTAGE_FIELD = "pointage";
    
        /**
         * EcritureAnalytique points back with LIGNE_ECRITURE_ID_FIELD, whose text
         * "ligneEcritureId" equals this class's own id field.
         */
        public static final String ECRITURES_ANALYTIQUES_FIELD = "ecrituresAnalytiques";
    }
    /**
     * RemiseCheque names three accounts by separate fields, "compteChargeId", "compteProduitId"
     * and "compteId". Only the last reuses Compte's id field text.
     */
    public static class RemiseCheque {
        public static final String REMISE_CHEQUE_CLASS = "RemiseCheque";
    
        public static final String REMISE_CHEQUE_ID_FIELD = "remiseChequeId";
    
        public static final String JOURNAL_ID_FIELD = "journalId";
    
        public static final String DATE_FIELD = "date";
    
        public static final String COMPTE_CHARGE_ID_FIELD = "compteChargeId";
    
        public static final String COMPTE_PRODUIT_ID_FIELD = "compteProduitId";
    
        public static final String COMPTE_ID_FIELD = "compteId";
    
        public static final String LIGNES_FIELD = "lignes";
    
        public static final String LIBELLE_FIELD = "libelle";
    
        public static final String PIECE_FIELD = "piece";
    
        public static final String MODE_REGLEMENT_FIELD = "modeReglement";
    
        public static final String TIREUR_FIELD = "tireur";
    
        public static final String MONTANT_FIELD = "montant";
    
        public static final String DIFFERENCE_FIELD = "difference";
    }
    /**
     * ENUM_NON_REMIS and ENUM_REMIS are declared here rather than in M. "bordereau" is a field of
     * this class, while Societe holds "dernierBordereau".
     */
    public static class ChequeARemettre {
        public static final String CHEQUE_A_REMETTRE_CLASS = "ChequeARemettre";
    
        public static final String CHEQUE_A_REMETTRE_ID_FIELD = "chequeARemettreId";
    
        public static final String ETAT_FIELD = "etat";
    
        public static final String JOURNAL_ID_FIELD = "journalId";
    
        public static final String TIREUR_FIELD = "tireur";
    
        public static final String TEXTE_FIELD = "texte";
    
        public static final String MONTANT_FIELD = "montant";
    
        public static final String MODE_REGLEMENT_FIELD = "modeReglement";
    
        public static final String BORDEREAU_FIELD = "bordereau";
    
        public static final String DATE_REMISE_FIELD = "dateRemise";
    
        public static final CEnumValue ENUM_NON_REMIS = new CEnumValue("NON_REMIS", "N", "Non remis", "img/en-attente.png");
    
        /**
         * ENUM_REMIS points at "img/reglee.png", a different file from the "img/ok-small.png" that
         * M.ENUM_REGLEE passes.
         */
        public static final CEnumValue ENUM_REMIS = new CEnumValue("REMIS", "R", "Remis", "img/reglee.png");
    }
    public static class PieceAchatComptant {
        public static final String PIECE_ACHAT_COMPTANT_CLASS = "PieceAchatComptant";
    
        public static final String PIECE_ACHAT_COMPTANT_ID_FIELD = "pieceAchatComptantId";
    
        public static final String ACHAT_COMPTANT_ID_FIELD = "achatComptantId";
    
        public static final String IMAGE_FIELD = "image";
    
        public static final String THUMB_FIELD = "thumb";
    
        public static final String NOM_FIELD = "nom";
    }
    public static class ProduitAchatComptant {
        public static final String PRODUIT_ACHAT_COMPTANT_CLASS = "ProduitAchatComptant";
    
        public static final String PRODUIT_ACHAT_COMPTAN_ID_FIELD = "produitAchatComptanId";
    
        public static final String ACHAT_COMPTANT_ID_FIELD = "achatComptantId";
    
        public static final String LIBELLE_FIELD = "libelle";
    
        public static final String COMPTE_ID_FIELD = "compteId";
    
        public static final String MONTANT_FIELD = "montant";
    
        /**
         * Constant names are built by putting an underscore before each capital letter of the
         * string and upper-casing the rest. "tauxTVAId" therefore becomes TAUX_T_V_A_ID_FIELD,
         * with the same text as TauxTVA's id field.
         */
        public static final String TAUX_T_V_A_ID_FIELD = "tauxTVAId";
    }
    /**
     * AchatComptant keeps three amount fields, "montantTTC", "montantHT" and "montantTVA", as
     * separate strings. Nothing in this file computes one from the others.
     */
    public static class AchatComptant {
        public static final String ACHAT_COMPTANT_CLASS = "AchatComptant";
    
        public static final String ACHAT_COMPTANT_ID_FIELD = "achatComptantId";
    
        public static final String DATE_FIELD = "date";
    
        public static final String FOURNISSEUR_ID_FIELD = "fournisseurId";
    
        public static final String LIBELLE_FIELD = "libelle";
    
        public static final String PIECE_FIELD = "piece";
    
        public static final String MONTANT_T_T_C_FIELD = "montantTTC";
    
        public static final String MONTANT_H_T_FIELD = "montantHT";
    
        public static final String MONTANT_T_V_A_FIELD = "montantTVA";
    
        public static final String PIECES_FIELD = "pieces";
    }
    /**
     * The date field here is "dateEcriture", not the "date" used by Ecriture. It sits beside four
     * reference fields whose texts match the id fields of CompteAnalytique, Compte, Journal and
     * LigneEcriture.
     */
    public static class EcritureAnalytique {
        public static final String ECRITURE_ANALYTIQUE_CLASS = "EcritureAnalytique";
    
        public static final String ECRITURE_ANALYTIQUE_ID_FIELD = "ecritureAnalytiqueId";
    
        public static final String DATE_ECRITURE_FIELD = "dateEcriture";
    
        public static final String COMPTE_ANALYTIQUE_ID_FIELD = "compteAnalytiqueId";
    
        public static final String COMPTE_ID_FIELD = "compteId";
    
        public static final String JOURNAL_ID_FIELD = "journalId";
    
        public static final String LIGNE_ECRITURE_ID_FIELD = "ligneEcritureId";
    
        public static final String LIBELLE_FIELD = "libelle";
    
        public static final String MONTANT_FIELD = "montant";
    
        public static final String SENS_FIELD = "sens";
    
        public static final String DEBIT_FIELD = "debit";
    
        public static final String CREDIT_FIELD = "credit";
    
        public static final String TYPE_FIELD = "type";
    }
    public static class EcriturePredefinie {
        public static final String ECRITURE_PREDEFINIE_CLASS = "EcriturePredefinie";
    
        public static final String ECRITURE_PREDEFINIE_ID_FIELD = "ecriturePredefinieId";
    
        public static final String JOURNAL_ID_FIELD = "journalId";
    
        public static final String LIBELLE_FIELD = "libelle";
    
        public static final String LIGNES_FIELD = "lignes";
    }
    /**
     * ECRITURE_PREDEFINIE_ID_FIELD names the parent, yet ECRITURE_FIELD is the same text
     * "ecriture" as in LigneEcriture.
     */
    public static class LigneEcriturePredefinie {
        public static final String LIGNE_ECRITURE_PREDEFINIE_CLASS = "LigneEcriturePredefinie";
    
        public static final String LIGNE_ECRITURE_PREDEFINIE_ID_FIELD = "ligneEcriturePredefinieId";
    
        public static final String ECRITURE_PREDEFINIE_ID_FIELD = "ecriturePredefinieId";
    
        public static final String ECRITURE_FIELD = "ecriture";
    
        public static final String COMPTE_ID_FIELD = "compteId";
    
        public static final String LIBELLE_FIELD = "libelle";
    
        public static final String MONTANT_FIELD = "montant";
    
        public static final String SENS_FIELD = "sens";
    
        public static final String DEBIT_FIELD = "debit";
    
        public static final String CREDIT_FIELD = "credit";
    }
    /**
     * "clientId" equals Client's id field. Client lists its EffetClient records under "effets".
     */
    public static class EffetClient {
        public static final String EFFET_CLIENT_CLASS = "EffetClient";
    
        public static final String EFFET_CLIENT_ID_FIELD = "effetClientId";
    
        public static final String CLIENT_ID_FIELD = "clientId";
    
        public static final String MONTANT_FIELD = "montant";
    
        public static final String DATE_EMISSION_FIELD = "dateEmission";
    
        public static final String DATE_ECHEANCE_FIELD = "dateEcheance";
    
        public static final String ACCEPTE_FIELD = "accepte";
    
        public static final String BANQUE_FIELD = "banque";
    }
    public static class CategorieClient {
        public static final String CATEGORIE_CLIENT_CLASS = "CategorieClient";
    
        public static final String CATEGORIE_CLIENT_ID_FIELD = "categorieClientId";
    
        public static final String NOM_FIELD = "nom";
    }
    /**
     * Client names its journal and account by "journalId" and "compteId". Fournisseur instead
     * splits its journal into "journalAchatId" and "journalBanqueId" and adds "compteAchatId" and
     * "compteTvaId".
     */
    public static class Client {
        public static final String CLIENT_CLASS = "Client";
    
        public static final String CLIENT_ID_FIELD = "clientId";
    
        public static final String NOM_FIELD = "nom";
    
        public static final String ADRESSE1_FIELD = "adresse1";
    
        public static final String ADRESSE2_FIELD = "adresse2";
    
        public static final String CP_FIELD = "cp";
    
        public static final String VILLE_FIELD = "ville";
    
        public static final String CATEGORIE_CLIENT_ID_FIELD = "categorieClientId";
    
        public static final String MAIL_FIELD = "mail";
    
        public static final String TEL_FIELD = "tel";
    
        public static final String JOURNAL_ID_FIELD = "journalId";
    
        public static final String COMPTE_ID_FIELD = "compteId";
    
        public static final String NOTES_FIELD = "notes";
    
        public static final String EFFETS_FIELD = "effets";
    }
    public static class CategorieFournisseur {
        public static final String CATEGORIE_FOURNISSEUR_CLASS = "CategorieFournisseur";
    
        public static final String CATEGORIE_FOURNISSEUR_ID_FIELD = "categorieFournisseurId";
    
        public static final String NOM_FIELD = "nom";
    }
    public static class Fournisseur {
        public static final String FOURNISSEUR_CLASS = "Fournisseur";
    
        public static final String FOURNISSEUR_ID_FIELD = "fournisseurId";
    
        public static final String NOM_FIELD = "nom";
    
        public static final String ADRESSE1_FIELD = "adresse1";
    
        public static final String ADRESSE2_FIELD = "adresse2";
    
        public static final String CP_FIELD = "cp";
    
        public static final String VILLE_FIELD = "ville";
    
        public static final String SIRET_FIELD = "siret";
    
        public static final String CATEGORIE_FOURNISSEUR_ID_FIELD = "categorieFournisseurId";
    
        public static final String MAIL_FIELD = "mail";
    
        public static final String TEL_FIELD = "tel";
    
        public static final String JOURNAL_ACHAT_ID_FIELD = "journalAchatId";
    
        public static final String JOURNAL_BANQUE_ID_FIELD = "journalBanqueId";
    
        public static final String COMPTE_ID_FIELD = "compteId";
    
        public static final String COMPTE_ACHAT_ID_FIELD = "compteAchatId";
    
        public static final String COMPTE_TVA_ID_FIELD = "compteTvaId";
    
        public static final String HONORAIRES_FIELD = "honoraires";
    }
    /**
     * ENUM_CLOTURE's code "O" and ENUM_OUVERT's "N" follow the same pairing as M.ENUM_OUI and
     * M.ENUM_NON. "reports" is a field here, while ReportANouveau points back by "exerciceId".
     */
    public static class Exercice {
        public static final String EXERCICE_CLASS = "Exercice";
    
        public static final String EXERCICE_ID_FIELD = "exerciceId";
    
        public static final String NOM_FIELD = "nom";
    
        public static final String DATE_DEBUT_FIELD = "dateDebut";
    
        public static final String DATE_FIN_FIELD = "dateFin";
    
        public static final String DEBUT_SAISIE_FIELD = "debutSaisie";
    
        public static final String FIN_SAISIE_FIELD = "finSaisie";
    
        public static final String CLOTURE_FIELD = "cloture";
    
        public static final String REPORTS_FIELD = "reports";
    
        public static final CEnumValue ENUM_CLOTURE = new CEnumValue("CLOTURE", "O", "Cl\u00F4tur\u00E9", "img/locked.png");
    
        public static final CEnumValue ENUM_OUVERT = new CEnumValue("OUVERT", "N", "Ouvert", "img/pending.png");
    }
    /**
     * A LigneAmortissement names both its Immobilisation and its Exercice by their id field texts.
     * Immobilisation lists its lines under "lignes".
     */
    public static class LigneAmortissement {
        public static final String LIGNE_AMORTISSEMENT_CLASS = "LigneAmortissement";
    
        public static final String LIGNE_AMORTISSEMENT_ID_FIELD = "ligneAmortissementId";
    
        public static final String IMMOBILISATION_ID_FIELD = "immobilisationId";
    
        public static final String EXERCICE_ID_FIELD = "exerciceId";
    
        public static final String AMORTISSENENT_FIELD = "amortissenent";
    
        public static final String AMORTISSENENT_CUMULE_FIELD = "amortissenentCumule";
    
        public static final String VALEUR_NETTE_COMPTABLE_FIELD = "valeurNetteComptable";
    }
    public static class CategorieImmobilisation {
        public static final String CATEGORIE_IMMOBILISATION_CLASS = "CategorieImmobilisation";
    
        public static final String CATEGORIE_IMMOBILISATION_ID_FIELD = "categorieImmobilisationId";
    
        public static final String NOM_FIELD = "nom";
    }
    /**
     * The four account references "compteImmo", "compteAmortissement", "compteDotation" and
     * "compteAnalytique" have no "Id" suffix, unlike "compteId" elsewhere. Code that reads them
     * must use these constants and not build names from the suffix pattern.
     */
    public static class Immobilisation {
        public static final String IMMOBILISATION_CLASS = "Immobilisation";
    
        public static final String IMMOBILISATION_ID_FIELD = "immobilisationId";
    
        public static final String NOM_FIELD = "nom";
    
        public static final String DESCRIPTION_FIELD = "description";
    
        public static final String CATEGORIE_IMMOBILISATION_ID_FIELD = "categorieImmobilisationId";
    
        public static final String COMPTE_IMMO_FIELD = "compteImmo";
    
        public static final String COMPTE_AMORTISSEMENT_FIELD = "compteAmortissement";
    
        public static final String COMPTE_DOTATION_FIELD = "compteDotation";
    
        public static final String COMPTE_ANALYTIQUE_FIELD = "compteAnalytique";
    
        public static final String TYPE_AMORTISSEMENT_FIELD = "typeAmortissement";
    
        public static final String DUREE_AMORTISSEMENT_FIELD = "dureeAmortissement";
    
        public static final String TAUX_AMORTISSEMENT_FIELD = "tauxAmortissement";
    
        public static final String COEFFICIENT_FIELD = "coefficient";
    
        public static final String CALCUL_AMORTISSEMENT_FIELD = "calculAmortissement";
    
        public static final String DATE_ACQUISITION_FIELD = "dateAcquisition";
    
        public static final String DATE_MISE_EN_SERVICE_FIELD = "dateMiseEnService";
    
        public static final String DATE_DEBUT_AMORTISSEMENT_FIELD = "dateDebutAmortissement";
    
        public static final String DATE_CESSION_FIELD = "dateCession";
    
        public static final String VALEUR_FIELD = "valeur";
    
        public static final String VALEUR_CESSION_FIELD = "valeurCession";
    
        public static final String VALEUR_RESIDUELLE_FIELD = "valeurResiduelle";
    
        public static final String LIGNES_FIELD = "lignes";
    
        /**
         * Two pairs of choices are declared here: ENUM_LINEAIRE/ENUM_DEGRESSIF and
         * ENUM_MANUEL/ENUM_AUTOMATIQUE. Their codes L, D, M and A are all distinct within
         * Immobilisation.
         */
        public static final CEnumValue ENUM_LINEAIRE = new CEnumValue("LINEAIRE", "L", "Lin\u00E9aire", null);
    
        public static final CEnumValue ENUM_DEGRESSIF = new CEnumValue("DEGRESSIF", "D", "D\u00E9gressif", null);
    
        public static final CEnumValue ENUM_MANUEL = new CEnumValue("MANUEL", "M", "Manuel", null);
    
        public static final CEnumValue ENUM_AUTOMATIQUE = new CEnumValue("AUTOMATIQUE", "A", "Automatique", null);
    }
    public static class Libelle {
        public static final String LIBELLE_CLASS = "Libelle";
    
        public static final String LIBELLE_ID_FIELD = "libelleId";
    
        public static final String TEXTE_FIELD = "texte";
    }
    /**
     * ParametreBanque points at Banque by "banqueId", and Banque lists these records under
     * "parametres".
     */
    public static class ParametreBanque {
        public static final String PARAMETRE_BANQUE_CLASS = "ParametreBanque";
    
        public static final String PARAMETRE_BANQUE_ID_FIELD = "parametreBanqueId";
    
        public static final String BANQUE_ID_FIELD = "banqueId";
    
        public static final String NOM_FIELD = "nom";
    
        public static final String VALEUR_FIELD = "valeur";
    
        /**
         * The seven ENUM_EMPLACEMENT_ choices have distinct codes: EM, EML1, EML2, EML3, EB, EV
         * and ED. The three montant-lettres values differ only by their trailing digit.
         */
        public static final CEnumValue ENUM_EMPLACEMENT_MONTANT = new CEnumValue("EMPLACEMENT_MONTANT", "EM", "Emplacement montant", null);
    
        public static final CEnumValue ENUM_EMPLACEMENT_MONTANTLETTRES1 = new CEnumValue("EMPLACEMENT_MONTANTLETTRES1", "EML1", "Emplacement montant lettres 1", null);
    
        public static final CEnumValue ENUM_EMPLACEMENT_MONTANTLETTRES2 = new CEnumValue("EMPLACEMENT_MONTANTLETTRES2", "EML2", "Emplacement montant lettres 2", null);
    
        public static final CEnumValue ENUM_EMPLACEMENT_MONTANTLETTRES3 = new CEnumValue("EMPLACEMENT_MONTANTLETTRES3", "EML3", "Emplacement montant lettres 3", null);
    
        public static final CEnumValue ENUM_EMPLACEMENT_BENEFICIAIRE = new CEnumValue("EMPLACEMENT_BENEFICIAIRE", "EB", "Emplacement b\u00E9n\u00E9ficiaire", null);
    
        public static final CEnumValue ENUM_EMPLACEMENT_VILLE = new CEnumValue("EMPLACEMENT_VILLE", "EV", "Emplacement ville", null);
    
        public static final CEnumValue ENUM_EMPLACEMENT_DATE = new CEnumValue("EMPLACEMENT_DATE", "ED", "Emplacement date", null);
    }
    /**
     * Banque's "compte" field is a plain name without "Id", unlike the "compteId" references in
     * other nested classes.
     */
    public static class Banque {
        public static final String BANQUE_CLASS = "Banque";
    
        public static final String BANQUE_ID_FIELD = "banqueId";
    
        public static final String NOM_FIELD = "nom";
    
        public static final String ADRESSE1_FIELD = "adresse1";
    
        public static final String ADRESSE2_FIELD = "adresse2";
    
        public static final String CP_FIELD = "cp";
    
        public static final String VILLE_FIELD = "ville";
    
        public static final String RIB_FIELD = "rib";
    
        public static final String IBAN_FIELD = "iban";
    
        public static final String BIC_FIELD = "bic";
    
        public static final String AGENCE_FIELD = "agence";
    
        public static final String COMPTE_FIELD = "compte";
    
        public static final String PLAFOND_ESCOMPTE_FIELD = "plafondEscompte";
    
        public static final String MONTANT_UTILISE_FIELD = "montantUtilise";
    
        public static final String NUMERO_CHEQUE_FIELD = "numeroCheque";
    
        public static final String ENTETE_LETTRE_CHEQUE_FIELD = "enteteLettreCheque";
    
        public static final String PARAMETRES_FIELD = "parametres";
    }
    /**
     * ReportANouveau and ReportsANouveau, further down, differ by a single letter. The plural one
     * declares only "exerciceId" and no id field of its own.
     */
    public static class ReportANouveau {
        public static final String REPORT_A_NOUVEAU_CLASS = "ReportANouveau";
    
        public static final String REPORT_A_NOUVEAU_ID_FIELD = "reportANouveauId";
    
        public static final String EXERCICE_ID_FIELD = "exerciceId";
    
        public static final String COMPTE_ID_FIELD = "compteId";
    
        public static final String MONTANT_FIELD = "montant";
    
        public static final String SENS_FIELD = "sens";
    
        public static final String DEBIT_FIELD = "debit";
    
        public static final String CREDIT_FIELD = "credit";
    }
    public static class TauxTVA {
        public static final String TAUX_T_V_A_CLASS = "TauxTVA";
    
        public static final String TAUX_T_V_A_ID_FIELD = "tauxTVAId";
    
        public static final String NOM_FIELD = "nom";
    
        public static final String TAUX_FIELD = "taux";
    
        public static final String COMPTE_ID_FIELD = "compteId";
    }
    /**
     * "compteTvaId" and "tva" here have the same text as fields in Fournisseur,
     * ElementFactureFournisseur and Facture, so one constant string can serve lookups on several
     * classes.
     */
    public static class CategorieProduit {
        public static final String CATEGORIE_PRODUIT_CLASS = "CategorieProduit";
    
        public static final String CATEGORIE_PRODUIT_ID_FIELD = "categorieProduitId";
    
        public static final String NOM_FIELD = "nom";
    
        public static final String COMPTE_ID_FIELD = "compteId";
    
        public static final String COMPTE_TVA_ID_FIELD = "compteTvaId";
    
        public static final String TVA_FIELD = "tva";
    }
    /**
     * ElementFacture and ElementDevis declare the same strings apart from their parent's id field.
     * Both name their category by "categorieId", not by CategorieProduit's "categorieProduitId".
     */
    public static class ElementFacture {
        public static final String ELEMENT_FACTURE_CLASS = "ElementFacture";
    
        public static final String ELEMENT_FACTURE_ID_FIELD = "elementFactureId";
    
        public static final String FACTURE_ID_FIELD = "factureId";
    
        public static final String PRODUIT_FIELD = "produit";
    
        public static final String PRIX_FIELD = "prix";
    
        public static final String CATEGORIE_ID_FIELD = "categorieId";
    
        public static final String DESCRIPTION_FIELD = "description";
    }
    /**
     * Facture repeats Devis's field strings and adds "dateReglement", "modeReglement",
     * "numeroReglement" and "ecritureId". The customer is named by "client", not "clientId".
     */
    public static class Facture {
        public static final String FACTURE_CLASS = "Facture";
    
        public static final String FACTURE_ID_FIELD = "factureId";
    
        public static final String NUMERO_FIELD = "numero";
    
        public static final String REFERENCE_FIELD = "reference";
    
        public static final String DATE_FIELD = "date";
    
        public static final String INTITULE_FIELD = "intitule";
    
        public static final String CLIENT_FIELD = "client";
    
        public static final String SOCIETE_FIELD = "societe";
    
        public static final String TOTAL_H_T_FIELD = "totalHT";
    
        public static final String TVA_FIELD = "tva";
    
        public static final String TOTAL_T_T_C_FIELD = "totalTTC";
    
        public static final String ETAT_FIELD = "etat";
    
        public static final String DATE_REGLEMENT_FIELD = "dateReglement";
    
        public static final String MODE_REGLEMENT_FIELD = "modeReglement";
    
        public static final String NUMERO_REGLEMENT_FIELD = "numeroReglement";
    
        public static final String ELEMENTS_FIELD = "elements";
    
        public static final String TEXTE_FIELD = "texte";
    
        public static final String ECRITURE_ID_FIELD = "ecritureId";
    }
    public static class ElementDevis {
        public static final String ELEMENT_DEVIS_CLASS = "ElementDevis";
    
        public static final String ELEMENT_DEVIS_ID_FIELD = "elementDevisId";
    
        public static final String DEVIS_ID_FIELD = "devisId";
    
        public static final String PRODUIT_FIELD = "produit";
    
        public static final String PRIX_FIELD = "prix";
    
        public static final String CATEGORIE_ID_FIELD = "categorieId";
    
        public static final String DESCRIPTION_FIELD = "description";
    }
    public static class Devis {
        public static final String DEVIS_CLASS = "Devis";
    
        public static final String DEVIS_ID_FIELD = "devisId";
    
        public static final String NUMERO_FIELD = "numero";
    
        public static final String REFERENCE_FIELD = "reference";
    
        public static final String DATE_FIELD = "date";
    
        public static final String INTITULE_FIELD = "intitule";
    
        public static final String CLIENT_FIELD = "client";
    
        public static final String SOCIETE_FIELD = "societe";
    
        public static final String TOTAL_H_T_FIELD = "totalHT";
    
        public static final String TVA_FIELD = "tva";
    
        public static final String TOTAL_T_T_C_FIELD = "totalTTC";
    
        public static final String ETAT_FIELD = "etat";
    
        public static final String ELEMENTS_FIELD = "elements";
    
        public static final String TEXTE_FIELD = "texte";
    
        /**
         * The five Devis choices use the distinct codes N, E, A, R and T. Three of them reuse
         * image files also passed by constants in M.
         */
        public static final CEnumValue ENUM_NOUVEAU = new CEnumValue("NOUVEAU", "N", "Nouveau", "img/en-attente.png");
    
        public static final CEnumValue ENUM_ENVOYE = new CEnumValue("ENVOYE", "E", "Envoy\u00E9", "img/envoye.png");
    
        public static final CEnumValue ENUM_ACCEPTE = new CEnumValue("ACCEPTE", "A", "Accept\u00E9", "img/ok-small-yellow.png");
    
        public static final CEnumValue ENUM_REFUSE = new CEnumValue("REFUSE", "R", "Refus\u00E9", "img/cancel.png");
    
        public static final CEnumValue ENUM_TRANSFERE = new CEnumValue("TRANSFERE", "T", "Transf\u00E9r\u00E9", "img/ok-small.png");
    }
    /**
     * FactureFournisseur names its supplier by "fournisseurId" and links two records by separate
     * fields, "ecritureAchatId" and "ecritureReglementId". This is unlike the single "ecritureId"
     * in Facture.
     */
    public static class FactureFournisseur {
        public static final String FACTURE_FOURNISSEUR_CLASS = "FactureFournisseur";
    
        public static final String FACTURE_FOURNISSEUR_ID_FIELD = "factureFournisseurId";
    
        public static final String REFERENCE_FIELD = "reference";
    
        public static final String DATE_FIELD = "date";
    
        public static final String INTITULE_FIELD = "intitule";
    
        public static final String FOURNISSEUR_ID_FIELD = "fournisseurId";
    
        public static final String SOCIETE_FIELD = "societe";
    
        public static final String HONORAIRES_FIELD = "honoraires";
    
        public static final String TOTAL_H_T_FIELD = "totalHT";
    
        public static final String TVA_FIELD = "tva";
    
        public static final String TOTAL_T_T_C_FIELD = "totalTTC";
    
        public static final String ETAT_FIELD = "etat";
    
        public static final String DATE_REGLEMENT_FIELD = "dateReglement";
    
        public static final String MODE_REGLEMENT_FIELD = "modeReglement";
    
        public static final String BENEFICIAIRE_FIELD = "beneficiaire";
    
        public static final String NUMERO_REGLEMENT_FIELD = "numeroReglement";
    
        public static final String ELEMENTS_FIELD = "elements";
    
        public static final String PIECES_FIELD = "pieces";
    
        public static final String TEXTE_FIELD = "texte";
    
        public static final String ARCHIVE_FIELD = "archive";
    
        public static final String ECRITURE_ACHAT_ID_FIELD = "ecritureAchatId";
    
        public static final String ECRITURE_REGLEMENT_ID_FIELD = "ecritureReglementId";
    }
    /**
     * Unlike ElementFacture, each line names its own accounts by "compteId" and "compteTvaId" and
     * carries "tva" directly, with no category field.
     */
    public static class ElementFactureFournisseur {
        public static final String ELEMENT_FACTURE_FOURNISSEUR_CLASS = "ElementFactureFournisseur";
    
        public static final String ELEMENT_FACTURE_FOURNISSEUR_ID_FIELD = "elementFactureFournisseurId";
    
        public static final String FACTURE_FOURNISSEUR_ID_FIELD = "factureFournisseurId";
    
        public static final String PRODUIT_FIELD = "produit";
    
        public static final String PRIX_FIELD = "prix";
    
        public static final String COMPTE_ID_FIELD = "compteId";
    
        public static final String TVA_FIELD = "tva";
    
        public static final String COMPTE_TVA_ID_FIELD = "compteTvaId";
    }
    public static class PieceFactureFournisseur {
        public static final String PIECE_FACTURE_FOURNISSEUR_CLASS = "PieceFactureFournisseur";
    
        public static final String PIECE_FACTURE_FOURNISSEUR_ID_FIELD = "pieceFactureFournisseurId";
    
        public static final String FACTURE_FOURNISSEUR_ID_FIELD = "factureFournisseurId";
    
        public static final String IMAGE_FIELD = "image";
    
        public static final String THUMB_FIELD = "thumb";
    
        public static final String NOM_FIELD = "nom";
    }
    /**
     * Virement, and each nested class from JournalDesEcritures through CumulsAnalytique, declares
     * no id field named after itself. Their strings name only dates, ranges and options.
     */
    public static class Virement {
        public static final String VIREMENT_CLASS = "Virement";
    
        public static final String JOURNAL_ID_FIELD = "journalId";
    
        public static final String COMPTE_ID_FIELD = "compteId";
    
        public static final String LIBELLE_FIELD = "libelle";
    
        public static final String DATE_FIELD = "date";
    }
    public static class JournalDesEcritures {
        public static final String JOURNAL_DES_ECRITURES_CLASS = "JournalDesEcritures";
    
        public static final String DATE_DEBUT_FIELD = "dateDebut";
    
        public static final String DATE_FIN_FIELD = "dateFin";
    
        public static final String JOURNAL_ID_FIELD = "journalId";
    
        public static final String TYPE_FIELD = "type";
    
        public static final String SAUT_DE_PAGE_FIELD = "sautDePage";
    
        /**
         * The three JournalDesEcritures choices use codes D, C and J. ENUM_CENTRALISATEUR keeps
         * "C", while the daily variant takes "J".
         */
        public static final CEnumValue ENUM_DETAILLEE = new CEnumValue("DETAILLEE", "D", "D\u00E9taill\u00E9e", null);
    
        public static final CEnumValue ENUM_CENTRALISATEUR = new CEnumValue("CENTRALISATEUR", "C", "Centralisateur p\u00E9riodique", null);
    
        public static final CEnumValue ENUM_CENTRALISATEUR_JOURNALIER = new CEnumValue("CENTRALISATEUR_JOURNALIER", "J", "Centralisateur journalier", null);
    }
    public static class CompteDeResultat {
        public static final String COMPTE_DE_RESULTAT_CLASS = "CompteDeResultat";
    
        public static final String DATE_DEBUT_FIELD = "dateDebut";
    
        public static final String DATE_FIN_FIELD = "dateFin";
    
        public static final String DETAIL_FIELD = "detail";
    }
    public static class CumulsCompte {
        public static final String CUMULS_COMPTE_CLASS = "CumulsCompte";
    
        public static final String COMPTE_ID_FIELD = "compteId";
    
        public static final String EXERCICE_ID_FIELD = "exerciceId";
    }
    public static class EtatRapprochement {
        public static final String ETAT_RAPPROCHEMENT_CLASS = "EtatRapprochement";
    
        public static final String COMPTE_ID_FIELD = "compteId";
    
        public static final String SOLDE_FIELD = "solde";
    
        public static final String DATE_FIELD = "date";
    }
    public static class EtatParametrable {
        public static final String ETAT_PARAMETRABLE_CLASS = "EtatParametrable";
    
        public static final String DATE_DEBUT_FIELD = "dateDebut";
    
        public static final String DATE_FIN_FIELD = "dateFin";
    
        public static final String ETAT_ID_FIELD = "etatId";
    
        public static final String TYPE_SORTIE_FIELD = "typeSortie";
    
        public static final String FICHIER_FIELD = "fichier";
    
        public static final CEnumValue ENUM_PDF = new CEnumValue("PDF", "P", "PDF", null);
    
        public static final CEnumValue ENUM_EXCEL = new CEnumValue("EXCEL", "E", "Excel", null);
    }
    public static class GrandLivre {
        public static final String GRAND_LIVRE_CLASS = "GrandLivre";
    
        public static final String DATE_DEBUT_FIELD = "dateDebut";
    
        public static final String DATE_FIN_FIELD = "dateFin";
    
        /**
         * GrandLivre's range fields are "compteDebut" and "compteFin", without the "Id" suffix
         * that ExtraitDeCompteAnalytique, BalanceAnalytique and CumulsAnalytique use.
         */
        public static final String COMPTE_DEBUT_FIELD = "compteDebut";
    
        public static final String COMPTE_FIN_FIELD = "compteFin";
    
        public static final String POINTAGE_FIELD = "pointage";
    
        public static final String SAUT_DE_PAGE_FIELD = "sautDePage";
    
        /**
         * ENUM_INDIFFERENT is the only choice declared in GrandLivre. ENUM_POINTEE and
         * ENUM_NON_POINTEE are declared in M itself.
         */
        public static final CEnumValue ENUM_INDIFFERENT = new CEnumValue("INDIFFERENT", "I", "Indiff\u00E9rent", null);
    }
    public static class Balance {
        public static final String BALANCE_CLASS = "Balance";
    
        public static final String DATE_DEBUT_FIELD = "dateDebut";
    
        public static final String DATE_FIN_FIELD = "dateFin";
    
        public static final String COMPTE_ID_FIELD = "compteId";
    
        public static final String MOUVEMENTS_FIELD = "mouvements";
    
        public static final String SOUS_TOTAUX_FIELD = "sousTotaux";
    
        /**
         * "compteDeResultat" and "resultatExploitation" are field names of Balance. The nested
         * classes CompteDeResultat and ResultatExploitation have *_CLASS strings starting with a
         * capital letter, so the texts differ.
         */
        public static final String COMPTE_DE_RESULTAT_FIELD = "compteDeResultat";
    
        public static final String SAUT_DE_PAGE_FIELD = "sautDePage";
    
        public static final String RESULTAT_EXPLOITATION_FIELD = "resultatExploitation";
    }
    public static class BalanceAgee {
        public static final String BALANCE_AGEE_CLASS = "BalanceAgee";
    
        public static final String COMPTE_ID_FIELD = "compteId";
    
        public static final String TYPE_DATE_FIELD = "typeDate";
    
        /**
         * The four date fields are numbered 1 to 4 and share no other prefix. Adding a fifth means
         * adding both a constant and its string.
         */
        public static final String DATE1_FIELD = "date1";
    
        public static final String DATE2_FIELD = "date2";
    
        public static final String DATE3_FIELD = "date3";
    
        public static final String DATE4_FIELD = "date4";
    
        /**
         * ENUM_ECHEANCE and ENUM_ECRITURE pass null for both code and image. Only their first
         * argument and label carry text.
         */
        public static final CEnumValue ENUM_ECHEANCE = new CEnumValue("ECHEANCE", null, "Date d'\u00E9ch\u00E9ance", null);
    
        public static final CEnumValue ENUM_ECRITURE = new CEnumValue("ECRITURE", null, "Date d'\u00E9criture", null);
    }
    public static class Bilan {
        public static final String BILAN_CLASS = "Bilan";
    
        public static final String EXERCICE_ID_FIELD = "exerciceId";
    }
    public static class ExtraitDeCompte {
        public static final String EXTRAIT_DE_COMPTE_CLASS = "ExtraitDeCompte";
    
        public static final String DATE_DEBUT_FIELD = "dateDebut";
    
        public static final String DATE_FIN_FIELD = "dateFin";
    }
    public static class DeclarationHonoraires {
        public static final String DECLARATION_HONORAIRES_CLASS = "DeclarationHonoraires";
    
        public static final String EXERCICE_ID_FIELD = "exerciceId";
    
        public static final String DETAIL_FIELD = "detail";
    
        public static final String SAUT_DE_PAGE_FIELD = "sautDePage";
    
        /**
         * "exclureSousSeuil" and "seuilExclusion" are separate fields. Nothing here defines a
         * default threshold.
         */
        public static final String EXCLURE_SOUS_SEUIL_FIELD = "exclureSousSeuil";
    
        public static final String SEUIL_EXCLUSION_FIELD = "seuilExclusion";
    }
    public static class ExtraitDeCompteAnalytique {
        public static final String EXTRAIT_DE_COMPTE_ANALYTIQUE_CLASS = "ExtraitDeCompteAnalytique";
    
        public static final String TYPE_EDITION_FIELD = "typeEdition";
    
        /**
         * The four range fields have the same strings in ExtraitDeCompteAnalytique,
         * BalanceAnalytique and CumulsAnalytique. A shared lookup by these constants works on any
         * of the three.
         */
        public static final String COMPTE_ANALYTIQUE_DEBUT_ID_FIELD = "compteAnalytiqueDebutId";
    
        public static final String COMPTE_ANALYTIQUE_FIN_ID_FIELD = "compteAnalytiqueFinId";
    
        public static final String COMPTE_DEBUT_ID_FIELD = "compteDebutId";
    
        public static final String COMPTE_FIN_ID_FIELD = "compteFinId";
    
        public static final String DATE_DEBUT_RECAP_FIELD = "dateDebutRecap";
    
        public static final String DATE_DEBUT_FIELD = "dateDebut";
    
        public static final String DATE_FIN_FIELD = "dateFin";
    
        public static final String TYPE_ECRITURES_FIELD = "typeEcritures";
    
        public static final String SAUT_DE_PAGE_FIELD = "sautDePage";
    
        /**
         * ENUM_DATE ("D") and ENUM_COMPTE_GENERAL ("C") are declared only here. CumulsAnalytique
         * declares its own, separate pair with codes "G" and "A".
         */
        public static final CEnumValue ENUM_DATE = new CEnumValue("DATE", "D", "Par dates", null);
    
        public static final CEnumValue ENUM_COMPTE_GENERAL = new CEnumValue("COMPTE_GENERAL", "C", "Par compte g\u00E9n\u00E9ral", null);
    }
    public static class BalanceAnalytique {
        public static final String BALANCE_ANALYTIQUE_CLASS = "BalanceAnalytique";
    
        public static final String DATE_DEBUT_FIELD = "dateDebut";
    
        public static final String DATE_FIN_FIELD = "dateFin";
    
        public static final String COMPTE_ANALYTIQUE_DEBUT_ID_FIELD = "compteAnalytiqueDebutId";
    
        public static final String COMPTE_ANALYTIQUE_FIN_ID_FIELD = "compteAnalytiqueFinId";
    
        public static final String COMPTE_DEBUT_ID_FIELD = "compteDebutId";
    
        public static final String COMPTE_FIN_ID_FIELD = "compteFinId";
    
        public static final String TYPE_ECRITURES_FIELD = "typeEcritures";
    }
    public static class CumulsAnalytique {
        public static final String CUMULS_ANALYTIQUE_CLASS = "CumulsAnalytique";
    
        public static final String TYPE_EDITION_FIELD = "typeEdition";
    
        public static final String COMPTE_ANALYTIQUE_DEBUT_ID_FIELD = "compteAnalytiqueDebutId";
    
        public static final String COMPTE_ANALYTIQUE_FIN_ID_FIELD = "compteAnalytiqueFinId";
    
        public static final String COMPTE_DEBUT_ID_FIELD = "compteDebutId";
    
        public static final String COMPTE_FIN_ID_FIELD = "compteFinId";
    
        public static final String DETAIL_FIELD = "detail";
    
        public static final CEnumValue ENUM_GENERAL_ANALYTIQUE = new CEnumValue("GENERAL_ANALYTIQUE", "G", "G\u00E9n\u00E9ral/Analytique", null);
    
        public static final CEnumValue ENUM_ANALYTIQUE_GENERAL = new CEnumValue("ANALYTIQUE_GENERAL", "A", "Analytique/G\u00E9n\u00E9ral", null);
    }
    /**
     * CompteSynthese and CompteAnalytiqueSynthese each hold one reference.
     * SyntheseCumulsAnalytique lists them under "comptes" and "comptesAnalytiques", and "comptes"
     * is the same text as Journal.COMPTES_FIELD.
     */
    public static class CompteSynthese {
        public static final String COMPTE_SYNTHESE_CLASS = "CompteSynthese";
    
        public static final String COMPTE_SYNTHESE_ID_FIELD = "compteSyntheseId";
    
        public static final String COMPTE_ID_FIELD = "compteId";
    }
    public static class CompteAnalytiqueSynthese {
        public static final String COMPTE_ANALYTIQUE_SYNTHESE_CLASS = "CompteAnalytiqueSynthese";
    
        public static final String COMPTE_ANALYTIQUE_SYNTHESE_ID_FIELD = "compteAnalytiqueSyntheseId";
    
        public static final String COMPTE_ANALYTIQUE_ID_FIELD = "compteAnalytiqueId";
    }
    public static class SyntheseCumulsAnalytique {
        public static final String SYNTHESE_CUMULS_ANALYTIQUE_CLASS = "SyntheseCumulsAnalytique";
    
        public static final String COMPTES_FIELD = "comptes";
    
        public static final String COMPTES_ANALYTIQUES_FIELD = "comptesAnalytiques";
    }
    public static class ResultatExploitation {
        public static final String RESULTAT_EXPLOITATION_CLASS = "ResultatExploitation";
    
        public static final String EXERCICE_ID_FIELD = "exerciceId";
    
        public static final String JOURNAL_ID_FIELD = "journalId";
    
        public static final String COMPTE_ID_FIELD = "compteId";
    }
    public static class ReportsANouveau {
        public static final String REPORTS_A_NOUVEAU_CLASS = "ReportsANouveau";
    
        public static final String EXERCICE_ID_FIELD = "exerciceId";
    }
    /**
     * The COMPTE_P_C_G_ names follow the underscore-before-each-capital rule, so "ComptePCG"
     * yields COMPTE_P_C_G_CLASS.
     */
    public static class ComptePCG {
        public static final String COMPTE_P_C_G_CLASS = "ComptePCG";
    
        public static final String COMPTE_P_C_G_ID_FIELD = "comptePCGId";
    
        public static final String LINK_COULEUR_FIELD = "linkCouleur";
    
        public static final String NUMERO_FIELD = "numero";
    
        public static final String INTITULE_FIELD = "intitule";
    
        public static final String TYPE_FIELD = "type";
    
        public static final String COULEUR_FIELD = "couleur";
    
        public static final String TYPE_PLAN_FIELD = "typePlan";
    
        public static final String DESCRIPTION_FIELD = "description";
    
        public static final CEnumValue ENUM_ELEMENTAIRE = new CEnumValue("ELEMENTAIRE", "E", "Elementaire", null);
    
        /**
         * ENUM_REGROUPEMENT and ENUM_RESTREINT both use the code "R", so within ComptePCG only the
         * first argument tells them apart.
         */
        public static final CEnumValue ENUM_REGROUPEMENT = new CEnumValue("REGROUPEMENT", "R", "Regroupement", null);
    
        public static final CEnumValue ENUM_GENERAL = new CEnumValue("GENERAL", "G", "G\u00E9n\u00E9ral", null);
    
        public static final CEnumValue ENUM_RESTREINT = new CEnumValue("RESTREINT", "R", "Restreint", null);
    }
    /**
     * Reglement's state field is "etatReglement", not the "etat" used by Facture, Devis and
     * ChequeARemettre. LigneReglement points back by "reglementId".
     */
    public static class Reglement {
        public static final String REGLEMENT_CLASS = "Reglement";
    
        public static final String REGLEMENT_ID_FIELD = "reglementId";
    
        public static final String DATE_FIELD = "date";
    
        public static final String FOURNISSEUR_ID_FIELD = "fournisseurId";
    
        public static final String MONTANT_FIELD = "montant";
    
        public static final String MODE_REGLEMENT_FIELD = "modeReglement";
    
        public static final String ETAT_REGLEMENT_FIELD = "etatReglement";
    
        public static final String LIGNES_FIELD = "lignes";
    
        public static final String SOCIETE_FIELD = "societe";
    
        /**
         * ENUM_NONFAIT ("N") and ENUM_FAIT ("O") follow the same O/N coding as M.ENUM_OUI and
         * M.ENUM_NON. ENUM_FAIT also shares their image files.
         */
        public static final CEnumValue ENUM_NONFAIT = new CEnumValue("NONFAIT", "N", "Non fait", "img/cancel.png");
    
        public static final CEnumValue ENUM_FAIT = new CEnumValue("FAIT", "O", "Fait", "img/ok-small.png");
    }
    public static class LigneReglement {
        public static final String LIGNE_REGLEMENT_CLASS = "LigneReglement";
    
        public static final String LIGNE_REGLEMENT_ID_FIELD = "ligneReglementId";
    
        public static final String REGLEMENT_ID_FIELD = "reglementId";
    
        public static final String LIBELLE_FIELD = "libelle";
    
        public static final String PIECE_FIELD = "piece";
    
        public static final String COMPTE_ID_FIELD = "compteId";
    
        public static final String MONTANT_FIELD = "montant";
    }
    /**
     * LigneEtat points back by "etatId", which EtatParametrable also uses to name an Etat.
     */
    public static class Etat {
        public static final String ETAT_CLASS = "Etat";
    
        public static final String ETAT_ID_FIELD = "etatId";
    
        public static final String NOM_FIELD = "nom";
    
        public static final String LIGNES_FIELD = "lignes";
    }
    public static class LigneEtat {
        public static final String LIGNE_ETAT_CLASS = "LigneEtat";
    
        public static final String LIGNE_ETAT_ID_FIELD = "ligneEtatId";
    
        public static final String ETAT_ID_FIELD = "etatId";
    
        public static final String NUMERO_FIELD = "numero";
    
        public static final String LIBELLE_FIELD = "libelle";
    
        public static final String FORMULE_FIELD = "formule";
    
        public static final String STYLE_FIELD = "style";
    
        /**
         * ENUM_NORMAL and ENUM_GRAS are declared inside LigneEtat, next to its "style" field.
         */
        public static final CEnumValue ENUM_NORMAL = new CEnumValue("NORMAL", "N", "Normal", null);
    
        public static final CEnumValue ENUM_GRAS = new CEnumValue("GRAS", "G", "Gras", null);
    }
    /**
     * Postit splits its reference over "targetClass" and "targetId", unlike the other nested
     * classes here, whose references each name one target class in a single *Id field.
     */
    public static class Postit {
        public static final String POSTIT_CLASS = "Postit";
    
        public static final String POSTIT_ID_FIELD = "postitId";
    
        public static final String TARGET_CLASS_FIELD = "targetClass";
    
        public static final String TARGET_ID_FIELD = "targetId";
    
        public static final String CONTENT_FIELD = "content";
    }
    /**
     * The Sepa classes use English field names. Their id fields ("messageId", "notificationId",
     * "entryId") leave out the "Sepa" prefix of the class names, so they do not follow the
     * lower-case class name plus "Id" pattern.
     */
    public static class SepaMessage {
        public static final String SEPA_MESSAGE_CLASS = "SepaMessage";
    
        public static final String MESSAGE_ID_FIELD = "messageId";
    
        public static final String DATE_FIELD = "date";
    
        public static final String REF_FIELD = "ref";
    
        public static final String NOTIFICATIONS_FIELD = "notifications";
    }
    public static class SepaNotification {
        public static final String SEPA_NOTIFICATION_CLASS = "SepaNotification";
    
        public static final String NOTIFICATION_ID_FIELD = "notificationId";
    
        public static final String MESSAGE_ID_FIELD = "messageId";
    
        public static final String NAME_FIELD = "name";
    
        public static final String DATE_FIELD = "date";
    
        public static final String ID_FIELD = "id";
    
        public static final String IBAN_FIELD = "iban";
    
        public static final String BIC_FIELD = "bic";
    
        public static final String CURRENCY_FIELD = "currency";
    
        /**
         * A SepaNotification lists its entries under "entries". Each SepaEntry points back by
         * "notificationId", just as a notification points to its message by "messageId".
         */
        public static final String ENTRIES_FIELD = "entries";
    }
    public static class SepaEntry {
        public static final String SEPA_ENTRY_CLASS = "SepaEntry";
    
        public static final String ENTRY_ID_FIELD = "entryId";
    
        public static final String NOTIFICATION_ID_FIELD = "notificationId";
    
        public static final String REF_FIELD = "ref";
    
        public static final String NAME_FIELD = "name";
    
        public static final String DIRECTION_FIELD = "direction";
    
        public static final String DATE_FIELD = "date";
    
        public static final String END_TO_END_ID_FIELD = "endToEndId";
    
        public static final String MOTIF_PAIEMENT_FIELD = "motifPaiement";
    
        public static final String RELEVE_MANDAT_FIELD = "releveMandat";
    
        public static final String AMOUNT_FIELD = "amount";
    
        public static final String IBAN_FIELD = "iban";
    
        public static final String BIC_FIELD = "bic";
    
        public static final String NATURE_IMPAYE_FIELD = "natureImpaye";
    
        public static final String MOTIF_IMPAYE_FIELD = "motifImpaye";
    
        public static final String SEQUENCE_PRESENTATION_FIELD = "sequencePresentation";
    
        /**
         * Every SepaEntry choice passes null for both code and image. The first argument is the
         * only identifier each one carries.
         */
        public static final CEnumValue ENUM_AC01 = new CEnumValue("AC01", null, "Coord. Banc. inexploitable", null);
    
        public static final CEnumValue ENUM_AC04 = new CEnumValue("AC04", null, "Compte sold\u00E9 cl\u00F4ture vir\u00E9 / Compte cl\u00F4tur\u00E9", null);
    
        public static final CEnumValue ENUM_AC06 = new CEnumValue("AC06", null, "Opposition sur compte / Compte bloqu\u00E9 - Prlvt SEPA interdit", null);
    
        public static final CEnumValue ENUM_AG01 = new CEnumValue("AG01", null, "Op\u00E9ration non admise", null);
    
        public static final CEnumValue ENUM_AG02 = new CEnumValue("AG02", null, "Code op\u00E9ration incorrect", null);
    
        public static final CEnumValue ENUM_AM04 = new CEnumValue("AM04", null, "Provision insuffisante", null);
    
        public static final CEnumValue ENUM_AC05 = new CEnumValue("AC05", null, "Doublon", null);
    
        public static final CEnumValue ENUM_BE05 = new CEnumValue("BE05", null, "Emmeteur non reconnu", null);
    
        public static final CEnumValue ENUM_FF01 = new CEnumValue("FF01", null, "Format invalide", null);
    
        public static final CEnumValue ENUM_FF05 = new CEnumValue("FF05", null, "Type de pr\u00E9l\u00E8vement incorrect", null);
    
        public static final CEnumValue ENUM_MD01 = new CEnumValue("MD01", null, "Pas d'autorisation / Absence de mandat", null);
    
        public static final CEnumValue ENUM_MD02 = new CEnumValue("MD02", null, "Donn\u00E9e mandat incorrecte", null);
    
        public static final CEnumValue ENUM_MD06 = new CEnumValue("MD06", null, "Contestation d\u00E9biteur / Contestation d'une op\u00E9ration autoris\u00E9e", null);
    
        public static final CEnumValue ENUM_MD07 = new CEnumValue("MD07", null, "Titulaire d\u00E9c\u00E9d\u00E9", null);
    
        public static final CEnumValue ENUM_MS02 = new CEnumValue("MS02", null, "Sur ordre du client / Refus du d\u00E9biteur", null);
    
        public static final CEnumValue ENUM_MS03 = new CEnumValue("MS03", null, "Raison non communiqu\u00E9e", null);
    
        public static final CEnumValue ENUM_RC01 = new CEnumValue("RC01", null, "code banque incorrect / Identifiant bancaire incorrect", null);
    
        /**
         * ENUM_RR01 to ENUM_RR04 share one label, so only their first arguments distinguish them.
         */
        public static final CEnumValue ENUM_RR01 = new CEnumValue("RR01", null, "Motif r\u00E8glementaire", null);
    
        public static final CEnumValue ENUM_RR02 = new CEnumValue("RR02", null, "Motif r\u00E8glementaire", null);
    
        public static final CEnumValue ENUM_RR03 = new CEnumValue("RR03", null, "Motif r\u00E8glementaire", null);
    
        public static final CEnumValue ENUM_RR04 = new CEnumValue("RR04", null, "Motif r\u00E8glementaire", null);
    
        public static final CEnumValue ENUM_SL01 = new CEnumValue("SL01", null, "Service sp\u00E9cifique", null);
    }
}
