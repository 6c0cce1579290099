// Package milalin holds the native checks behind the Java binding milalin.Milalin.
package milalin

import (
	"crypto/aes"
	"crypto/cipher"
	"encoding/base64"
	"strings"
)

// IsRootedEnvironment flags builds signed with test or dev keys, userdebug and eng builds, and
// virtual devices, from the four Build values.
func IsRootedEnvironment(fingerprint, model, product, tags string) bool {
	fingerprint, model, product = strings.ToLower(fingerprint), strings.ToLower(model), strings.ToLower(product)
	for _, marker := range []string{"test-keys", "dev-keys"} {
		if strings.Contains(tags, marker) || strings.Contains(fingerprint, marker) {
			return true
		}
	}
	for _, marker := range []string{":userdebug/", ":eng/"} {
		if strings.Contains(fingerprint, marker) {
			return true
		}
	}
	for _, marker := range []string{"vbox", "genymotion", "goldfish", "emulator"} {
		if strings.Contains(fingerprint, marker) || strings.Contains(model, marker) || strings.Contains(product, marker) {
			return true
		}
	}
	return false
}

// VerifySealedParcel opens the base64 AES-GCM parcel with the base64 iv and key; true only when
// it authenticates.
func VerifySealedParcel(parcel, iv, key string) bool {
	sealed, err1 := base64.StdEncoding.DecodeString(parcel)
	nonce, err2 := base64.StdEncoding.DecodeString(iv)
	secret, err3 := base64.StdEncoding.DecodeString(key)
	if err1 != nil || err2 != nil || err3 != nil {
		return false
	}
	block, err := aes.NewCipher(secret)
	if err != nil {
		return false
	}
	gcm, err := cipher.NewGCM(block)
	if err != nil || len(nonce) != gcm.NonceSize() {
		return false
	}
	_, err = gcm.Open(nil, nonce, sealed, nil)
	return err == nil
}
