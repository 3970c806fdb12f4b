/*
 * Lists the three wizard kinds and gives the page count of each: five for WELCOME and one for the
 * others.
 */
package it.garnotix.myapplication.wizard;

public enum WizardType {
    WELCOME,
    CREATE_WALLET,
    WALLET_CREATED;

    int getNumberOfPages() {
        switch (this) {
            case WELCOME:
                return 5;
            case CREATE_WALLET:
            case WALLET_CREATED:
                return 1;
        }
        return 0;
    }
}
