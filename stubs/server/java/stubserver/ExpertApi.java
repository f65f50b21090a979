package stubserver;

/** 益农宝 web API 替代实现的一个模块 */
class ExpertApi {
	static void register(StubServer s) {
	}
}
