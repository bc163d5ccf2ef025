#!/usr/bin/env python3
"""Builds src/main/resources/pcg.db, the SQLite base of class ComptePCG, from pcg.txt.

Usage (from 002_compta): python3 src/main/pcg/build_pcg.py
The table is the one CSqLiteDataProvider.createTable gives for ComptePCG in compta-model.xml.
"""
import os
import sqlite3
import sys

HERE = os.path.dirname(os.path.abspath(__file__))
SOURCE = os.path.join(HERE, "pcg.txt")
TARGET = os.path.join(HERE, "..", "resources", "pcg.db")

SCHEMA = ("create table ComptePCG (comptePCGId integer primary key autoincrement, "
          "numero varchar(20) not null, intitule varchar(255), type varchar(1), "
          "couleur varchar(20), typePlan varchar(1), description text)")

# Colours of the class accounts ("r,g,b" as UIUtilities.colorToString writes them); the other
# accounts take their parent's colour, lightened.
COULEURS = {
    "1": "70,110,180", "2": "120,90,160", "3": "170,120,60", "4": "50,140,150",
    "5": "200,160,40", "6": "190,70,60", "7": "60,150,80",
}

# plan letter of pcg.txt -> typePlan value (G GENERAL, R RESTREINT)
PLANS = {"M": "R", "G": "G"}


def read(path):
    comptes = []
    with open(path, encoding="utf-8") as f:
        for n, line in enumerate(f, 1):
            line = line.rstrip("\n")
            if not line.strip() or line.startswith("#"):
                continue
            parts = line.split("|")
            if len(parts) not in (3, 4) or not parts[0].isdigit() or parts[1] not in PLANS or not parts[2]:
                sys.exit("%s:%d: ligne invalide: %s" % (path, n, line))
            comptes.append((parts[0], parts[1], parts[2], parts[3] if len(parts) == 4 else None))
    return comptes


def check(comptes):
    plans = {}
    for numero, plan, _, _ in comptes:
        if numero in plans:
            sys.exit("compte en double: " + numero)
        plans[numero] = plan
    for numero, plan, _, _ in comptes:
        parents = [numero[:i] for i in range(1, len(numero)) if numero[:i] in plans]
        if len(numero) > 1 and numero[0] not in plans:
            sys.exit("compte sans compte de classe: " + numero)
        if plan == "M" and any(plans[p] == "G" for p in parents):
            sys.exit("compte du plan minimum sous un compte du plan complet: " + numero)
        if len(numero) > 20:
            sys.exit("numéro trop long: " + numero)


def main():
    comptes = read(SOURCE)
    check(comptes)
    numeros = [c[0] for c in comptes]
    comptes.sort(key=lambda c: c[0])
    if os.path.exists(TARGET):
        os.remove(TARGET)
    db = sqlite3.connect(TARGET)
    db.execute(SCHEMA)
    for numero, plan, intitule, description in comptes:
        groupe = any(n != numero and n.startswith(numero) for n in numeros)
        db.execute("insert into ComptePCG (numero, intitule, type, couleur, typePlan, description) "
                   "values (?, ?, ?, ?, ?, ?)",
                   (numero, intitule, "R" if groupe else "E", COULEURS.get(numero), PLANS[plan], description))
    db.commit()
    db.execute("vacuum")
    db.close()
    minimum = sum(1 for c in comptes if c[1] == "M")
    print("%s : %d comptes, dont %d du plan minimum" % (os.path.normpath(TARGET), len(comptes), minimum))


if __name__ == "__main__":
    main()
