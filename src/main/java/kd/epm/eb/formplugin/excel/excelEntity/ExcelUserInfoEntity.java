package kd.epm.eb.formplugin.excel.excelEntity;

/**
 * excel插件当前登录用户信息
 */
public class ExcelUserInfoEntity {
    private long id;
    private boolean admin;
    private String number;
    private String name;
    private String username;
    private String gender;
    private String phone;
    private String email;
    private String avatar;

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }
    public boolean isAdmin() { return admin; }
    public void setAdmin(boolean admin) { this.admin = admin; }
    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getUsername() { return username; }
    public void setUsername(String username) { this.username = username; }
    public String getGender() { return gender; }
    public void setGender(String gender) { this.gender = gender; }
    public String getPhone() { return phone; }
    public void setPhone(String phone) { this.phone = phone; }
    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }
    public String getAvatar() { return avatar; }
    public void setAvatar(String avatar) { this.avatar = avatar; }
}
