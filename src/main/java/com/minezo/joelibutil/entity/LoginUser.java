/*
 * Adapts a wrapped SysUser to Spring Security's UserDetails, reading password, user name, password
 * expiry and status from it. Authority strings in auths are turned into SimpleGrantedAuthority
 * objects on a getAuthorities call and cached in a field that fastjson2 is told not to serialize.
 * Account expiry and locking always report true.
 */
package com.minezo.joelibutil.entity;

import com.alibaba.fastjson2.annotation.JSONField;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import lombok.Data;
import lombok.experimental.Accessors;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;

/*登录用户实体*/
@Data
@Accessors(chain = true)
public class LoginUser implements UserDetails, Serializable {
	private static final long serialVersionUID = 601L;

	private SysUser sysUser;

	private List<String> auths;

	@JSONField(serialize = false)
	private List<SimpleGrantedAuthority> authorities;

	@Override
	public Collection<? extends GrantedAuthority> getAuthorities() {
		// The cache is rebuilt whenever it is null or empty, so with no auths an empty list is
		// created again on every call.
		if(authorities == null || authorities.isEmpty()){
			if(auths == null || auths.isEmpty()){
				authorities = new ArrayList<>(0);
			}else{
				authorities = auths.stream().map(SimpleGrantedAuthority::new).collect(Collectors.toList());
			}
		}
		return authorities;
	}

	@Override
	public String getPassword() {
		return sysUser.getPassword();
	}

	@Override
	public String getUsername() {
		return sysUser.getUserName();
	}

	@Override
	public boolean isAccountNonExpired() {
		return true;
	}

	@Override
	public boolean isAccountNonLocked() {
		return true;
	}

	@Override
	public boolean isCredentialsNonExpired() {
		Date expire = sysUser.getPasswordExpireTime();
		Date date = new Date();
		// Credentials count as valid only while now is strictly before the expiry time; a null
		// expiry throws.
		return date.getTime() < expire.getTime();
	}

	@Override
	public boolean isEnabled() {
		// Enabled only when status is "0".
		return sysUser.getStatus().equalsIgnoreCase("0");
	}
}
