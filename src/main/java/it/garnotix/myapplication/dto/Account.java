/*
 * Carries an account record with its owner's profile nested as UserProfile, exposed through
 * read-only getters and a comma-separated toString. Nothing in the class assigns its fields, so
 * their values come only from outside; unset primitive fields stay 0 or false and unset object
 * fields stay null. NfcCredentialsList keys its credentials map by getId(), so two accounts with
 * the same id in one list overwrite each other's entry.
 */
package it.garnotix.myapplication.dto;

public class Account {
    private String createdAt;
    private String lastModified;
    private int id;
    private int accountNumber;
    private Long merchantId;
    private Long locationCode;
    private String defaultAccount;
    private boolean enabled;
    private int balance;
    private String transactions;
    private Long discount;
    private String activationCode;
    private Long machineId;
    private UserProfile userProfile;
    private String merchantCharges;

    public Long getDiscount() {
        return discount;
    }

    public String getMerchantCharges() {
        return merchantCharges;
    }

    public String getActivationCode() {
        return activationCode;
    }

    public Long getMachineId() {
        return machineId;
    }

    public UserProfile getUserProfile() {
        return userProfile;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    /**
     * Private, yet toString calls it, so lastModified still appears in the joined output.
     */
    private String getLastModified() {
        return lastModified;
    }

    public int getId() {
        return id;
    }

    public int getAccountNumber() {
        return accountNumber;
    }

    public Long getMerchantId() {
        return merchantId;
    }

    public Long getLocationCode() {
        return locationCode;
    }

    public String getDefaultAccount() {
        return defaultAccount;
    }

    public boolean getEnabled() {
        return enabled;
    }

    public int getBalance() {
        return balance;
    }

    public String getTransactions() {
        return transactions;
    }

    @Override
    public String toString() {
        return getCreatedAt() + ", "
                + getDefaultAccount() + ", "
                + getLastModified() + ", "
                + getId() + ", "
                + getUserProfile().getFirstName() + ", "
                + getAccountNumber() + ", "
                + getMerchantId() + ", "
                + getLocationCode() + ", "
                + getDefaultAccount() + ", "
                + getEnabled() + ", "
                + getBalance() + ", "
                + getTransactions();
    }

    /**
     * Profile of the account's user; like the outer class it only exposes getters, and the outer
     * toString reads just its first name.
     */
    public static class UserProfile {
        private int id;
        private String email;
        private String birthDate;
        private String gender;
        private String createdAt;
        private String lastModified;
        private int userId;
        private String firstName;
        private String lastName;
        private String userName;
        private String merchantCompanyName;

        public String getMerchantCompanyName() {
            return merchantCompanyName;
        }

        public int getId() {
            return id;
        }

        public String getBirthDate() {
            return birthDate;
        }

        public String getEmail() {
            return email;
        }

        public String getCreatedAt() {
            return createdAt;
        }

        public String getLastModified() {
            return lastModified;
        }

        public int getUserId() {
            return userId;
        }

        public String getUserName() {
            return userName;
        }

        public String getFirstName() {
            return firstName;
        }

        public String getLastName() {
            return lastName;
        }

    }
}
