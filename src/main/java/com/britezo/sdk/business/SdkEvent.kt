package com.britezo.sdk.business

// SDK 内部事件，以 ordinal 作为事件 ID 使用
enum class SdkEvent {
  // 生命周期回调
  OnCreate,
  /**
   * IDs come from ordinal, with OnCreate at 0. Inserting or reordering entries renumbers every
   * later event.
   */
  OnResume,
  OnStop,

  // Activity 结果返回
  OnActivityResult,

  // 应用被激活
  OnBecomeActive,

  // 初始化
  Init,

  // AppsFlyer 转化回调
  AFConversion,

  // 远程配置
  RemoteConfig,

  // AB 测试配置
  AbTestConfig,

  // 请求视图
  RequestView,

  // 登录
  Login,

  // 平台登录完成
  PlatformLogined,

  // 发起充值
  Charge,

  // 是否可充值
  ChargeCan,

  // 静默恢复订单
  ChargeRecoverySilent,

  // 恢复订单
  ChargeRecovery,

  // 加载可购买商品列表
  ChargeProducts,

  // 获取交易记录
  ChargeTransactions,

  // 完成订单
  ChargeFinished,

  // 平台交易列表
  ChargePlatformTransactions,

  // 社交 - 邀请
  SocialInvite,

  // 社交 - 邀请数量
  SocialInviteCount,

  // 社交 - 邀请来源
  SocialFrom,

  // 社交 - 邀请奖励
  SocialInviteReward,

  // 横幅广告 - 初始化
  AdBannerInit,

  // 横幅广告 - 展示
  AdBannerShow,

  // 横幅广告 - 平台收益
  AdBannerPlatformRevenue;
}
