namespace java com.ralvinex.jupiter.web.license

/**
 * license 服务端接口
 */
service LicenseManagerService {
	// 按客户端ip、mac和时间校验license，返回32位校验串
	string validate(1:string ip, 2:string mac, 3:i64 currentTime),
	// license 有效期，格式：开始日期,结束日期
	string getValidTime()
}
